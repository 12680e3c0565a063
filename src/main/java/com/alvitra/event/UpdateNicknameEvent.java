/*
 * Holds one nickname string, set at construction and read through its getter.
 */
package com.alvitra.event;

public class UpdateNicknameEvent {

	String nickname;

	public String getNickname() {
		return nickname;
	}

	public UpdateNicknameEvent(String nickname) {
		this.nickname = nickname;
	}
}
