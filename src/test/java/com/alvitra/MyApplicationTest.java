/*
 * Checks one effect of application start-up alone: with no activity launched and no server
 * started, creating the application must already have stored a pinned conversation for the service
 * account.
 */
package com.alvitra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** Start-up opens the doctor's database and pins the service-account conversation in it. */
    @Test
    public void startUpPinsTheServiceConversation() {
        // The chat id is built from the service account's pk in the same form the repository uses
        // as its lookup key.
        String chatId = Message.combinationPatientType(MyApplication.getInstance().getKKHServicePK());
        Conversation conversation = ConversationRepository.getConversationByChatId(chatId);
        assertNotNull(conversation);
        assertTrue(conversation.getIsTop());
    }
}
