/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.alvitra.event;

public class UpdatePrivateMessageEvent {
}
