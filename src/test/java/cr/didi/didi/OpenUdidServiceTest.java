/*
 * Checks the OpenUDID service's binder reply: an id is put in shared preferences, the service is
 * built and bound with the GETUDID action, and one transaction must answer with the int it was
 * sent followed by the stored id.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.Robolectric;

import cr.didi.didi.util.org.OpenUDID.OpenUDID_service;

public class OpenUdidServiceTest extends AppTestBase {
    /** Another app binds with org.OpenUDID.GETUDID; the reply carries the int it sent and the stored id. */
    @Test
    public void transactRepliesWithTheIntSentAndTheStoredId() throws Exception {
        app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "a1b2c3d4").commit();
        Intent intent = new Intent("org.OpenUDID.GETUDID");
        IBinder binder = Robolectric.buildService(OpenUDID_service.class, intent).create().get().onBind(intent);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        // Rewinds so the service reads the 42 from the start; the reply is rewound the same way
        // before its reads.
        data.setDataPosition(0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(42, reply.readInt());
        assertEquals("a1b2c3d4", reply.readString());
    }
}
