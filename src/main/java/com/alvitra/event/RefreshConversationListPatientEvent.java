package com.alvitra.event;

/**
 * 刷新老病人面板
 */

public class RefreshConversationListPatientEvent {
}
