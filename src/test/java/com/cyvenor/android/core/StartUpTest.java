package com.cyvenor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.types.Ticket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class StartUpTest extends HelpdeskTest {
	private void storeTicket(int id, long storedAt) {
		Ticket ticket = new Ticket();
		ticket.id = id;
		ticket.subject = "Ticket " + id;
		db().insertTicket(ticket);

		CyvenorMobileApp app = CyvenorMobileApp.getInstance();
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("CyvenorMobile.db").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		sql.execSQL("update tickets set timestamp = ? where id = ?", new Object[] { storedAt, id });
		sql.close();
	}

	@Test
	public void startDeletesWeekOldRowsAndHonoursIgnoreSsl() {
		long now = System.currentTimeMillis();
		storeTicket(1, now - 8 * DateUtils.DAY_IN_MILLIS);
		storeTicket(2, now - 6 * DateUtils.DAY_IN_MILLIS);
		storeTicket(3, now - 8 * DateUtils.DAY_IN_MILLIS);
		db().setStarredTicket(3, true);
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

		UserAgent.getInstance().setIgnoreSslException(true);
		CyvenorMobileApp.getInstance().onCreate();

		waitFor("old rows deleted", () -> db().getTicket(1) == null);
		assertNotNull(db().getTicket(2));
		assertNotNull("starred tickets are kept", db().getTicket(3));
		assertNotSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.host", null));
	}

	@Test
	public void startUpgradesAVersion1Database() {
		// Version 1 had none of the tables and columns that later versions add.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(CyvenorMobileApp.getInstance()
				.getDatabasePath("CyvenorMobile.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String table : new String[] { "billing", "customfieldgroups", "customfields", "customfieldoptions",
				"customfieldvalues", "customfieldlinks", "collapseddepartments" }) {
			sql.execSQL("drop table " + table);
		}
		sql.execSQL("alter table statuses drop column bgcolor");
		sql.execSQL("alter table tickets drop column slaplantitle");
		sql.execSQL("alter table tickets drop column lastreplier");
		sql.setVersion(1);
		sql.close();

		CyvenorMobileApp.getInstance().onCreate();
		assertEquals(0, db().getTicketBillingCursor(1).getCount());
	}
}
