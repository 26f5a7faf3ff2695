/*
 * Registers fresh numbers with the server and writes device phone-book entries through
 * TestSupport. It then creates MessageService and waits for ContactDB_Sqlite to hold only the
 * entries that are registered users. The first test checks that differently formatted phone-book
 * numbers are matched to the server's numbers while the device's name and spelling are kept, and
 * that avatar data is present only for the user who uploaded one. The second checks that a later
 * start command re-reads a changed phone book, renaming and adding rows, and that Getcontactname
 * falls back to the raw number until a user is saved.
 */
package com.chat.android.core;

import android.content.Context;

import com.chat.android.TestSupport;
import com.chat.android.app.utils.Getcontactname;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.core.socket.MessageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Device contacts that are users of the server are saved, so names show instead of numbers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<MessageService> service;

    @After
    public void stopService() {
        // Null when a test failed before building the service.
        if (service != null) service.destroy();
    }

    @Test
    public void deviceContactsThatAreUsersAreSavedWithTheirDeviceNames() throws Exception {
        // Every number is "60" plus a fresh number from TestSupport, so repeated runs don't
        // collide with users already registered on the server.
        String me = "60" + TestSupport.newNumber(), bob = "60" + TestSupport.newNumber();
        String carol = "60" + TestSupport.newNumber(), stranger = "60" + TestSupport.newNumber();
        SessionManager.getInstance(app).setCurrentUserID(TestSupport.register(me));
        String bobId = TestSupport.register(bob), carolId = TestSupport.register(carol);
        TestSupport.uploadAvatar(bobId, new byte[]{1, 2, 3});
        // the phone book writes numbers its own way: with +, spaces and dashes, or the trunk 0 for the country code
        String bobInDevice = "+60 " + bob.substring(2, 4) + "-" + bob.substring(4), carolInDevice = "0" + carol.substring(2);
        // Only Bob and Carol must be saved: "Me" is the signed-in user and "Stranger" was never
        // registered. For example, bob 60123456789 appears in the phone book as "+60 12-3456789"
        // and carol 60198765432 as "0198765432". The assertions below expect Bob's row before
        // Carol's even though Carol is listed first here.
        TestSupport.deviceContacts("Carol", carolInDevice, "Bob", bobInDevice, "Stranger", stranger, "Me", me);

        service = Robolectric.buildService(MessageService.class).create();
        ContactDB_Sqlite db = CoreController.getContactSqliteDBintstance(app);
        // Polls until exactly two rows exist; a third row would mean the own number or the
        // unregistered one was saved.
        TestSupport.await("contacts saved", 20, () -> db.getSavedScimboContacts().size() == 2);

        List<ScimboContactModel> saved = db.getSavedScimboContacts();
        assertEquals(bobId, saved.get(0).get_id());
        assertEquals("Bob", saved.get(0).getFirstName());
        // msisdn holds the server's form of the number, while numberInDevice keeps the phone
        // book's spelling.
        assertEquals(bob, saved.get(0).getMsisdn());
        assertEquals(bobInDevice, saved.get(0).getNumberInDevice());
        assertTrue(saved.get(0).getAvatarImageUrl().contains("uploads/users/" + bobId + ".jpg"));
        assertEquals("Carol", saved.get(1).getFirstName());
        assertEquals(carolInDevice, saved.get(1).getNumberInDevice());
        assertEquals("Bob", new Getcontactname(app).getSendername(bobId, bob));
        assertEquals("Carol", db.getUserOpponenetDetails(carolId).getFirstName());
        // Only Bob uploaded an avatar, so only his picture-update time is set and Carol's is
        // empty.
        assertTrue(!db.getDpUpdatedTime(bobId).isEmpty() && db.getDpUpdatedTime(carolId).isEmpty());
    }

    @Test
    public void aChangedPhoneBookIsSyncedAgainAndUnknownUsersKeepTheirNumber() throws Exception {
        String me = "60" + TestSupport.newNumber(), bob = "60" + TestSupport.newNumber(), dave = "60" + TestSupport.newNumber();
        SessionManager.getInstance(app).setCurrentUserID(TestSupport.register(me));
        String bobId = TestSupport.register(bob), daveId = TestSupport.register(dave);
        TestSupport.deviceContacts("Bob", bob);
        service = Robolectric.buildService(MessageService.class).create();
        ContactDB_Sqlite db = CoreController.getContactSqliteDBintstance(app);
        TestSupport.await("Bob saved", 20, () -> db.getSavedScimboContacts().size() == 1);
        // Dave is a registered user but not in the phone book yet, so the raw number is returned
        // in place of a name.
        assertEquals(dave, new Getcontactname(app).getSendername(daveId, dave));

        // renamed in the phone book, Dave added; a new start of the service (HomeScreen after the grant) syncs again
        TestSupport.deviceContacts("Robert", bob, "Dave", dave);
        // A second start command on the same service, with start id 2, triggers the new sync; no
        // new service is created.
        service.startCommand(0, 2);
        TestSupport.await("Dave saved", 20, () -> db.getSavedScimboContacts().size() == 2);
        assertEquals("Dave", new Getcontactname(app).getSendername(daveId, dave));
        // Bob's existing row takes the new phone-book name instead of a second row being added,
        // which the count of two above also shows.
        assertEquals("Robert", db.getUserOpponenetDetails(bobId).getFirstName());
    }
}
