/*
 * Keeps a local SQLite store of help-desk data (departments, statuses, priorities, ticket types,
 * filters, email queues, staff, macros, and tickets with their posts, notes, billing, attachments
 * and custom fields) and maps rows to and from the app's type objects. A caller constructs
 * Database, calls open() to get the connection held in mDatabase, stores data with the insert
 * methods, and reads it back through getters or returned cursors; close() releases it.
 * DatabaseHelper builds the schema on a fresh install and steps older versions forward in
 * onUpgrade. Ticket lists join a per-request key table to the ticket table. deleteOldItems ages
 * out unstarred ticket data by the timestamp each insert writes.
 */
package com.cyvenor.android.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.EmailQueue;
import com.cyvenor.android.types.Filter;
import com.cyvenor.android.types.Macro;
import com.cyvenor.android.types.MacroCategory;
import com.cyvenor.android.types.MacroItem;
import com.cyvenor.android.types.Priority;
import com.cyvenor.android.types.Staff;
import com.cyvenor.android.types.StaffGroup;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.Summary;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.types.TicketAttachment;
import com.cyvenor.android.types.TicketBilling;
import com.cyvenor.android.types.TicketCustomField;
import com.cyvenor.android.types.TicketCustomFieldGroup;
import com.cyvenor.android.types.TicketCustomFieldOption;
import com.cyvenor.android.types.TicketCustomFieldValue;
import com.cyvenor.android.types.TicketNote;
import com.cyvenor.android.types.TicketPost;
import com.cyvenor.android.types.TicketType;
import com.cyvenor.android.util.DatabaseUtil;

import java.io.File;
import java.util.ArrayList;

public class Database {
    /**
     * Direction words appended after the sort column when getTicketCursor and
     * getStarredTicketsCursor build their order by clause, so sortColumn "lastactivity" with DESC
     * sorts by "lastactivity desc".
     */
    public interface SortOrder {
        String ASC = "asc";
        String DESC = "desc";
    }
    /**
     * Row keys for the summary table. insertSummary writes one row per value and getSummary reads
     * them back by the same numbers, so the four counts live as rows 0 to 3 of a table whose type
     * column is its primary key.
     */
    private  interface SummaryTableType {
        int inbox = 0;
        int myTickets = 1;
        int unassigned = 2;
        int trash = 3;
    }

    /**
     * Select expressions that look up a display value for each ticket row through a correlated
     * subquery, each aliased so a caller can find the column by the matching KEY_ name. Inside
     * each subquery an unqualified name resolves to the inner table first, so id means the status,
     * priority or type id there. statusid, priorityid and typeid, which those tables lack, reach
     * out to the ticket row.
     */
    public interface TicketSubquery {
        String STATUS_TITLE = "(select title from statuses where id = statusid) as statustitle";
        String KEY_STATUS_TITLE = "statustitle";
        String STATUS_BACKCOLOR = "(select bgcolor from statuses where id = statusid) as statusbackcolor";
        String KEY_STATUS_BACKCOLOR = "statusbackcolor";

        String PRIORITY_TITLE = "(select title from priorities where id = priorityid) as prioritytitle";
        String KEY_PRIORITY_TITLE = "prioritytitle";
        String PRIORITY_BACKCOLOR = "(select backcolor from priorities where id = priorityid) as prioritybackcolor";
        String KEY_PRIORITY_BACKCOLOR = "prioritybackcolor";
        /**
         * The alias equals KEY_PRIORITY_DISPLAY_ORDER, which getTicketExtraSelect compares with
         * the requested sort column. Passing that key as sortColumn adds this expression to the
         * select and also lets the order by clause refer to the alias.
         */
        String PRIORITY_DISPLAY_ORDER = "(select displayorder from priorities where id = priorityid) as displayorder";
        String KEY_PRIORITY_DISPLAY_ORDER = "displayorder";
        String TYPE_TITLE = "(select title from tickettypes where id = typeid) as typetitle";
        String KEY_TYPE_TITLE = "typetitle";

        /**
         * Here it is id that reaches out to the ticket row, since starred has only ticketid. The
         * expression yields 1 for a starred ticket and null otherwise, which a cursor's getInt
         * reads as 0.
         */
        String IS_STARRED = "(select 1 from starred where ticketid = id) as isStarred";
        String KEY_IS_STARRED = "isStarred";
    }

    private static final String DATABASE_NAME = "CyvenorMobile.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * raise needs a matching case in its switch. A fresh install runs onCreate instead, which must
     * already contain every later change.
     */
    private static final int DATABASE_VERSION = 6;

    private static final String TABLE_COLLAPSED_DEPARTMENTS = "collapseddepartments";
    private static final String TABLE_DEPARTMENTS = "departments";
    private static final String TABLE_STATUSES = "statuses";
    private static final String TABLE_TICKET_COUNTS = "ticketcounts";
    private static final String TABLE_PRIORITIES = "priorities";
    private static final String TABLE_TICKET_TYPES = "tickettypes";
    private static final String TABLE_FILTERS = "filters";
    private static final String TABLE_EMAIL_QUEUES = "emailqueues";
    private static final String TABLE_STAFF_GROUPS = "staffgroups";
    private static final String TABLE_STAFF = "staff";
    private static final String TABLE_STAFF_ASSIGNMENTS = "staffassignments";
    private static final String TABLE_MACROS = "macros";
    private static final String TABLE_MACRO_CATEGORIES = "macrocategories";
    private static final String TABLE_SUMMARY = "summary";
    private static final String TABLE_TICKET_KEY = "ticketkey";
    private static final String TABLE_TICKETS = "tickets";
    private static final String TABLE_POSTS = "posts";
    private static final String TABLE_NOTES = "notes";
    private static final String TABLE_BILLING = "billing";
    private static final String TABLE_ATTACHMENTS = "attachments";
    private static final String TABLE_BRIEFCASE = "briefcase";
    private static final String TABLE_SLA_PLANS = "slaplans";
    private static final String TABLE_STARRED = "starred";
    private static final String TABLE_GROUPS = "customfieldgroups";
    private static final String TABLE_CUSTOM = "customfields";
    private static final String TABLE_OPTIONS = "customfieldoptions";
    private static final String TABLE_VALUES = "customfieldvalues";
    private static final String TABLE_LINKS = "customfieldlinks";

    /**
     * Name of the trigger created in onCreate that removes ticket key rows whenever their ticket
     * row is deleted.
     */
    private static final String TRIGGER_CLEANUP = "cleanup";

    /**
     * Column name that Android's CursorAdapter requires in any cursor it shows; the
     * cursor-returning methods put it first in their projection. The custom field group, field and
     * option tables also store the incoming object's own id in it.
     */
    private static final String PRIMARY_KEY_ID = "_id";

    /**
     * Insert time in milliseconds, written on tickets, posts, notes, billing and attachments.
     * deleteOldItems compares it against a cutoff to remove stale rows.
     */
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Appended to an order by column so SQLite compares text without regard to case. SQLite's
     * nocase folds only the ASCII letters A to Z.
     */
    private static final String IGNORE_CASE = " collate nocase";

    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Null until open() assigns it. Every method other than the constructor dereferences it, so
     * open() must run first, and again after close().
     */
    private SQLiteDatabase mDatabase;

    /**
     * Only builds the helper. No file is opened or created until open() calls getWritableDatabase.
     */
    public Database(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Pair with setTransactionSuccessful and endTransaction. Ending without marking success rolls
     * the work back.
     */
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    /**
     * Asks the helper for a writable connection, which creates or upgrades the schema on first
     * use. If that throws SQLiteException, it falls back to a readable connection so reads can
     * still proceed, though inserts and deletes may then fail. Write-ahead logging is requested in
     * both paths.
     */
    public void open() {
        try {
            mDatabase = mDatabaseHelper.getWritableDatabase();
            mDatabase.enableWriteAheadLogging();
        } catch (SQLiteException e) {
            mDatabase = mDatabaseHelper.getReadableDatabase();
            mDatabase.enableWriteAheadLogging();
        }
    }

    public void close() {
        mDatabase.close();
    }

    /**
     * Removes the database file, then closes and reopens the connection through the helper. With
     * no file at the path, the helper starts from version 0 and runs onCreate, so the object ends
     * up open on an empty database with the current schema.
     */
    public void deleteDatabase() {
        File db = new File(mDatabase.getPath());
        db.delete();
        close();
        open();
    }

    public boolean isCrucialDeskInfoPopulated() {
        // The cross join yields rows only if every one of these tables holds data.
        boolean populated = false;

        // count(*) over a cross join is the product of the tables' row counts. With 3 departments,
        // 5 statuses, 4 priorities, 2 types and 0 staff it is 3 × 5 × 4 × 2 × 0 = 0, so populated
        // stays false.
        final String query = "select count (*) from " + TABLE_DEPARTMENTS + ", " + TABLE_STATUSES +
                ", " + TABLE_PRIORITIES + ", " + TABLE_TICKET_TYPES + ", " + TABLE_STAFF;
        Cursor cur = mDatabase.rawQuery(query, null);
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            if (cur.getInt(0) != 0) {
                populated = true;
            } else {
                populated = false;
            }
        } // be sure to close the cursor

        cur.close();
        return populated;
    }

    /**
     * Empties the reference tables together with the summary and ticket counts. Tickets, posts,
     * notes, billing, attachments, starred marks, collapsed departments and custom field tables
     * are left as they are. Macro categories and macros go only when clearMacros is true. Each
     * delete runs on its own unless the caller wraps the call in beginTransaction and
     * setTransactionSuccessful.
     */
    public void clearDeskInfo(boolean clearMacros) {
        mDatabase.delete(TABLE_SUMMARY, null, null);
        mDatabase.delete(TABLE_DEPARTMENTS, null, null);
        mDatabase.delete(TABLE_STATUSES, null, null);
        mDatabase.delete(TABLE_TICKET_COUNTS, null, null);
        mDatabase.delete(TABLE_PRIORITIES, null, null);
        mDatabase.delete(TABLE_TICKET_TYPES, null, null);
        mDatabase.delete(TABLE_FILTERS, null, null);
        mDatabase.delete(TABLE_EMAIL_QUEUES, null, null);
        mDatabase.delete(TABLE_STAFF_GROUPS, null, null);
        mDatabase.delete(TABLE_STAFF, null, null);
        mDatabase.delete(TABLE_STAFF_ASSIGNMENTS, null, null);
        if (clearMacros) {
            mDatabase.delete(TABLE_MACRO_CATEGORIES, null, null);
            mDatabase.delete(TABLE_MACROS, null, null);
        }
    }

    /*
     * Summary
     */

    public void insertSummary(Summary summary) {
        // The summary type column is the primary key, so a type already present rejects the new
        // row and insert returns -1 without throwing. The old counts stay until the summary table
        // is emptied, as clearDeskInfo does, so refreshing needs that step first.
        insertSummaryItem(SummaryTableType.inbox, summary.inbox);
        insertSummaryItem(SummaryTableType.myTickets, summary.myTickets);
        insertSummaryItem(SummaryTableType.unassigned, summary.unassigned);
        insertSummaryItem(SummaryTableType.trash, summary.trash);
    }

    public Summary getSummary() {
        Summary summary = new Summary();
        summary.inbox = getSummaryItem(SummaryTableType.inbox);
        summary.myTickets = getSummaryItem(SummaryTableType.myTickets);
        summary.unassigned = getSummaryItem(SummaryTableType.unassigned);
        summary.trash = getSummaryItem(SummaryTableType.trash);
        return summary;
    }

    private void insertSummaryItem(int type, int count) {
        ContentValues values = new ContentValues();
        values.put(SummaryTable.KEY_TYPE, type);
        values.put(SummaryTable.KEY_COUNT, count);
        mDatabase.insert(TABLE_SUMMARY, null, values);
    }

    /**
     * Reads the count stored for one summary type and returns 0 when no row exists, so an empty
     * table yields a Summary of all zeros.
     */
    private int getSummaryItem(int type) {
        Cursor cur = mDatabase.query(TABLE_SUMMARY,
                new String[]{SummaryTable.KEY_COUNT},
                SummaryTable.KEY_TYPE + "=" + type,
                null, null, null, null);

        int count = 0;
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            count = cur.getInt(0);
        }

        cur.close();
        return count;
    }


    /*
     * Departments
     */

    public long insertDepartment(Department department) {
        // Returns the new row id, or -1 when the department id is already stored. id is the
        // primary key, and insert reports constraint failures by its return value instead of
        // throwing.
        ContentValues values = new ContentValues();
        values.put(DepartmentTable.KEY_ID, department.id);
        values.put(DepartmentTable.KEY_TITLE, department.title);
        values.put(DepartmentTable.KEY_ASSIGNED, department.assigned);
        values.put(DepartmentTable.KEY_PARENT_ID, department.parentId);
        return mDatabase.insert(TABLE_DEPARTMENTS, null, values);
    }

    public ArrayList<Department> getAllDepartments(boolean assignedOnly) {
        ArrayList<Department> list = new ArrayList<Department>();

        // Top-level departments (parentid 0) take their own id as orderid and children take their
        // parent's id, so sorting by orderid places each child beside its parent. Parent 4, its
        // child 9 and parent 7 get orderids 4, 4 and 7.
        String query1 = "select *, " + DepartmentTable.KEY_ID + " as orderid from " + TABLE_DEPARTMENTS +
                " where " + DepartmentTable.KEY_PARENT_ID + " = 0";
        String query2 = "select *, " + DepartmentTable.KEY_PARENT_ID + " as orderid from " + TABLE_DEPARTMENTS +
                " where " + DepartmentTable.KEY_PARENT_ID + " <> 0";
        // Correlated lookup of the parent's title from a second copy of the departments table,
        // aliased d2. It yields null when no department row has the parentid, so a department
        // whose parent is not stored gets a null parentTitle.
        String query3 = "(select " + DepartmentTable.KEY_TITLE + " from " + TABLE_DEPARTMENTS +
                " as d2" + " where d2." + DepartmentTable.KEY_ID + " = d1." + DepartmentTable.KEY_PARENT_ID + ")";
        String subselect = "( " + query1 + " union " + query2 + " )";
        String join = " left join " + TABLE_COLLAPSED_DEPARTMENTS + " on " + DepartmentTable.KEY_ID + " = " +
                CollapsedDepartmentTable.KEY_DEPARTMENT_ID;
        // The left join keeps every department. The comparison departmentid = id is 1 when a
        // collapsed row exists and null otherwise, and getInt turns null into 0, so collapsed
        // reads as false.
        String query = "select d1.*, " + query3 + ", " + CollapsedDepartmentTable.KEY_DEPARTMENT_ID +
                " = " + DepartmentTable.KEY_ID + " as collapsed" + " from " + subselect + " as d1" + join;
        if (assignedOnly) {
            // assigned is stored from a boolean as 1 or 0, so this keeps only departments saved
            // with assigned true. The filter applies to the outer query, after the union.
            query += " where " + DepartmentTable.KEY_ASSIGNED + " = 1";
        }
        query += " order by orderid";

        Cursor cur = mDatabase.rawQuery(query, null);

        Department department;
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            department = new Department();
            // Result columns are id, title, assigned, parentid and orderid from d1.* at positions
            // 0 to 4, then the parent title at 5 and the collapsed flag at 6. That layout is why
            // DepartmentTable's COL_ values and the fixed indices 5 and 6 line up.
            department.id = cur.getInt(DepartmentTable.COL_ID);
            department.title = cur.getString(DepartmentTable.COL_TITLE);
            department.assigned = (cur.getInt(DepartmentTable.COL_ASSIGNED) == 1);
            department.parentId = cur.getInt(DepartmentTable.COL_PARENT_ID);
            department.parentTitle = cur.getString(5);//column 5 is parentTitle
            department.collapsed = (cur.getInt(6) == 1);//column 6 is collapsed
            list.add(department);
        }

        cur.close();
        return list;
    }

    /**
     * Adds or removes the department collapsed state
     * Department is regarded as collapsed if present in the db
     */
    public void setCollapsedDepartment(Department dept, boolean disabled) {
        // Passing true inserts the id and false deletes it. A second insert for an id already
        // marked adds no row, since the column is the table's primary key, and deleting an absent
        // id changes nothing.
        if (disabled) {
            ContentValues values = new ContentValues();
            values.put(CollapsedDepartmentTable.KEY_DEPARTMENT_ID, dept.id);
            mDatabase.insert(TABLE_COLLAPSED_DEPARTMENTS, null, values);
        } else {
            mDatabase.delete(TABLE_COLLAPSED_DEPARTMENTS, CollapsedDepartmentTable.KEY_DEPARTMENT_ID + " = " + dept.id, null);
        }
    }

    /*
     * Statuses
     */

    public long insertStatus(Status status) {
        ContentValues values = new ContentValues();
        values.put(StatusTable.KEY_ID, status.id);
        values.put(StatusTable.KEY_TITLE, status.title);
        values.put(StatusTable.KEY_DEPARTMENT_ID, status.departmentId);
        values.put(StatusTable.KEY_BACK_COLOR, status.bgcolor);
        values.put(StatusTable.KEY_DISPLAY_ORDER, status.displayOrder);
        values.put(StatusTable.KEY_MARK_RESOLVED, status.markResolved);
        values.put(StatusTable.KEY_CAN_CHANGE, status.canChange);
        return mDatabase.insert(TABLE_STATUSES, null, values);
    }

    public ArrayList<Status> getAllStatuses() {
        // departmentId 0 skips the department filter, and true keeps statuses whose canChange is
        // false, so this returns every stored status in display order.
        return getAllStatuses(0, true);
    }

    public ArrayList<Status> getAllStatuses(int departmentId, boolean includeRestricted) {
        ArrayList<Status> list = new ArrayList<Status>();

        String where = null;
        // For a positive department id the result is that department's statuses plus those stored
        // with departmentid 0, which apply to all departments. Zero or a negative id leaves where
        // null, so every status is read.
        if (departmentId > 0) {
            where = StatusTable.KEY_DEPARTMENT_ID + " = " + departmentId + " or " +
                    StatusTable.KEY_DEPARTMENT_ID + " = 0";
        }

        // Rows come back by display order, but displayOrder itself is not copied into the Status
        // objects.
        Cursor cur = mDatabase.query(TABLE_STATUSES,
                null,
                where,
                null, null, null,
                StatusTable.KEY_DISPLAY_ORDER);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Status status = new Status();
            status.id = cur.getInt(StatusTable.COL_ID);
            status.title = cur.getString(StatusTable.COL_TITLE);
            status.departmentId = cur.getInt(StatusTable.COL_DEPARTMENT_ID);
            status.bgcolor = cur.getString(StatusTable.COL_BACK_COLOR);
            status.markResolved = (cur.getInt(StatusTable.COL_MARK_RESOLVED) == 1);
            status.canChange = (cur.getInt(StatusTable.COL_CAN_CHANGE) == 1);

            // only return status that user can change unless restricted is opted in
            if (status.canChange)
                list.add(status);
            else if (includeRestricted)
                list.add(status);
        }

        cur.close();
        return list;
    }

    public ArrayList<Status> getAllStatusesWithExtra(int departmentId) {
        ArrayList<Status> list = new ArrayList<Status>();

        // Left joins each status to its ticket count row for the same department, so a status with
        // no count row still appears with hasnew and count read as 0. With departmentId 0, only
        // statuses and counts stored under department 0 are returned.
        final String query1 = "select s.*, c2.hasnew, c2.count from statuses as s";
        final String query2 = " left join " +
                "(select * from ticketcounts as c1 where c1.departmentid = " +
                departmentId + ") as c2" +
                " on s.id = c2.statusid" +
                " where s.departmentid = 0 or s.departmentid = " + departmentId;

        final String query = query1 + query2;
        Cursor cur = mDatabase.rawQuery(query, null);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Status status = new Status();
            status.id = cur.getInt(StatusTable.COL_ID);
            status.title = cur.getString(StatusTable.COL_TITLE);
            status.departmentId = cur.getInt(StatusTable.COL_DEPARTMENT_ID);
            status.bgcolor = cur.getString(StatusTable.COL_BACK_COLOR);
            status.markResolved = (cur.getInt(StatusTable.COL_MARK_RESOLVED) == 1);
            status.canChange = (cur.getInt(StatusTable.COL_CAN_CHANGE) == 1);
            // s.* supplies the seven status columns at 0 to 6 in creation order, so hasnew lands
            // at 7 and count at 8.
            status.hasNew = cur.getInt(7) == 1;
            status.ticketCount = cur.getInt(8);
            list.add(status);
        }

        cur.close();
        return list;
    }

    /*
     * Ticket Counts
     */

    public void insertTicketCount(int departmentId, int statusId, boolean hasNew, int count) {
        // ticketcounts is keyed only by its own _id, so calling this twice for the same department
        // and status stores two rows; clearDeskInfo is what empties the table. The boolean is
        // stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(TicketCountTable.KEY_DEPARTMENT_ID, departmentId);
        values.put(TicketCountTable.KEY_STATUS_ID, statusId);
        values.put(TicketCountTable.KEY_HAS_NEW, hasNew);
        values.put(TicketCountTable.KEY_COUNT, count);
        mDatabase.insert(TABLE_TICKET_COUNTS, null, values);
    }

    public int getTicketCount(int departmentId, int statusId) {
        final String where = TicketCountTable.KEY_DEPARTMENT_ID + " = " + departmentId +
                " and " +
                TicketCountTable.KEY_STATUS_ID + " = " + statusId;

        Cursor cur = mDatabase.query(TABLE_TICKET_COUNTS,
                new String[]{TicketCountTable.KEY_COUNT},
                where,
                null, null, null, null);

        int count = 0;
        // Returns 0 when the pair has no row. With duplicate rows, the first one the cursor
        // returns supplies the count.
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            count = cur.getInt(0);
        }

        cur.close();
        return count;
    }

    /*
     * Priorities
     */

    public long insertPriority(Priority priority) {
        ContentValues values = new ContentValues();
        values.put(PriorityTable.KEY_ID, priority.id);
        values.put(PriorityTable.KEY_TITLE, priority.title);
        values.put(PriorityTable.KEY_BACKCOLOR, priority.backColor);
        values.put(PriorityTable.KEY_DISPLAY_ORDER, priority.displayOrder);
        return mDatabase.insert(TABLE_PRIORITIES, null, values);
    }

    public ArrayList<Priority> getAllPriorities() {
        ArrayList<Priority> list = new ArrayList<Priority>();

        // Ordered by display order. Only id, title and colour are copied into each Priority.
        Cursor cur = mDatabase.query(TABLE_PRIORITIES,
                null,
                null,
                null, null, null,
                PriorityTable.KEY_DISPLAY_ORDER);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Priority priority = new Priority();
            priority.id = cur.getInt(PriorityTable.COL_ID);
            priority.title = cur.getString(PriorityTable.COL_TITLE);
            priority.backColor = cur.getString(PriorityTable.COL_BACKCOLOR);
            list.add(priority);
        }

        cur.close();
        return list;
    }

    /*
     * Ticket Types
     */

    public long insertTicketType(TicketType ticketType) {
        ContentValues values = new ContentValues();
        values.put(TicketTypeTable.KEY_ID, ticketType.id);
        values.put(TicketTypeTable.KEY_TITLE, ticketType.title);
        values.put(TicketTypeTable.KEY_DEPARTMENT_ID, ticketType.departmentId);
        values.put(TicketTypeTable.KEY_DISPLAY_ORDER, ticketType.displayOrder);
        return mDatabase.insert(TABLE_TICKET_TYPES, null, values);
    }

    public ArrayList<TicketType> getAllTicketTypes() {
        return getAllTicketTypes(0);
    }

    public ArrayList<TicketType> getAllTicketTypes(int departmentId) {
        ArrayList<TicketType> list = new ArrayList<TicketType>();

        String where = null;
        // A positive department id returns that department's types plus the shared ones stored
        // with departmentid 0. Zero or below returns all types in display order.
        if (departmentId > 0) {
            where = TicketTypeTable.KEY_DEPARTMENT_ID + " = " + departmentId + " or " +
                    TicketTypeTable.KEY_DEPARTMENT_ID + " = 0";
        }

        Cursor cur = mDatabase.query(TABLE_TICKET_TYPES,
                null,
                where,
                null, null, null,
                TicketTypeTable.KEY_DISPLAY_ORDER);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            TicketType ticketType = new TicketType();
            ticketType.id = cur.getInt(TicketTypeTable.COL_ID);
            ticketType.title = cur.getString(TicketTypeTable.COL_TITLE);
            ticketType.departmentId = cur.getInt(TicketTypeTable.COL_DEPARTMENT_ID);
            list.add(ticketType);
        }

        cur.close();
        return list;
    }

    /*
     * Filters
     */

    public long insertFilter(Filter filter) {
        ContentValues values = new ContentValues();
        values.put(FilterTable.KEY_ID, filter.id);
        values.put(FilterTable.KEY_TITLE, filter.title);
        return mDatabase.insert(TABLE_FILTERS, null, values);
    }

    public ArrayList<Filter> getAllFilters() {
        ArrayList<Filter> list = new ArrayList<Filter>();

        // Sorted by title ignoring ASCII case, so "alpha" comes before "Beta", where plain binary
        // order would put the capital first.
        Cursor cur = mDatabase.query(TABLE_FILTERS,
                null,
                null,
                null, null, null,
                FilterTable.KEY_TITLE + IGNORE_CASE);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Filter filter = new Filter();
            filter.id = cur.getInt(FilterTable.COL_ID);
            filter.title = cur.getString(FilterTable.COL_TITLE);
            list.add(filter);
        }

        cur.close();
        return list;
    }

    /*
     * Email Queues
     */

    public long insertEmailQueue(EmailQueue emailQueue) {
        ContentValues values = new ContentValues();
        values.put(EmailQueueTable.KEY_ID, emailQueue.id);
        values.put(EmailQueueTable.KEY_EMAIL, emailQueue.email);
        values.put(EmailQueueTable.KEY_DEPARTMENT_ID, emailQueue.departmentId);
        return mDatabase.insert(TABLE_EMAIL_QUEUES, null, values);
    }

    public ArrayList<EmailQueue> getAllEmailQueues() {
        return getAllEmailQueues(0);
    }

    public ArrayList<EmailQueue> getAllEmailQueues(int departmentId) {
        ArrayList<EmailQueue> list = new ArrayList<EmailQueue>();

        String where = null;
        // Unlike statuses and ticket types, a positive department id matches only that exact
        // department; queues stored with departmentid 0 are not added. Zero or below returns every
        // queue. Results are ordered by address.
        if (departmentId > 0) {
            where = EmailQueueTable.KEY_DEPARTMENT_ID + " = " + departmentId;
        }

        Cursor cur = mDatabase.query(TABLE_EMAIL_QUEUES,
                null,
                where,
                null, null, null,
                EmailQueueTable.KEY_EMAIL);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            EmailQueue queue = new EmailQueue();
            queue.id = cur.getInt(EmailQueueTable.COL_ID);
            queue.email = cur.getString(EmailQueueTable.COL_EMAIL);
            queue.departmentId = cur.getInt(EmailQueueTable.COL_DEPARTMENT_ID);
            list.add(queue);
        }

        cur.close();
        return list;
    }

    /*
     * Staff Groups
     */

    public long insertStaffGroup(StaffGroup group) {
        ContentValues values = new ContentValues();
        values.put(StaffGroupTable.KEY_ID, group.id);
        values.put(StaffGroupTable.KEY_TITLE, group.title);
        return mDatabase.insert(TABLE_STAFF_GROUPS, null, values);
    }

    /*
     * Staff
     */

    public long insertStaff(Staff staff) {
        ContentValues values = new ContentValues();
        values.put(StaffTable.KEY_ID, staff.id);
        values.put(StaffTable.KEY_FULL_NAME, staff.fullName);
        values.put(StaffTable.KEY_USER_NAME, staff.userName);
        values.put(StaffTable.KEY_EMAIL, staff.email);
        values.put(StaffTable.KEY_MOBILE, staff.mobile);
        return mDatabase.insert(TABLE_STAFF, null, values);
    }

    public Staff getStaff(int staffId) {
        final String where = StaffTable.KEY_ID + " = " + staffId;

        Cursor cur = mDatabase.query(TABLE_STAFF,
                null,
                where,
                null, null, null, null);

        // Stays null when no staff row has the id, and the caller gets null back.
        Staff staff = null;
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            staff = new Staff();
            staff.id = cur.getInt(StaffTable.COL_ID);
            staff.fullName = cur.getString(StaffTable.COL_FULL_NAME);
            staff.userName = cur.getString(StaffTable.COL_USER_NAME);
            staff.email = cur.getString(StaffTable.COL_EMAIL);
            staff.mobile = cur.getString(StaffTable.COL_MOBILE);
        }

        cur.close();
        return staff;
    }

    public ArrayList<Staff> getAllStaff() {
        return getAllStaff(0);
    }

    public ArrayList<Staff> getAllStaff(int departmentId) {
        ArrayList<Staff> list = new ArrayList<Staff>();

        final String[] projection = new String[]{StaffTable.KEY_ID,
                StaffTable.KEY_FULL_NAME,
                StaffTable.KEY_USER_NAME,
                StaffTable.KEY_EMAIL,
                StaffTable.KEY_MOBILE};

        final String orderBy = StaffTable.KEY_FULL_NAME + IGNORE_CASE;

        Cursor cur;
        // Department 0 reads the staff table alone. Any other value, negative included, goes
        // through staffassignments, whose departmentid filter keeps only staff with an assignment
        // row for that department. Both paths order by full name ignoring ASCII case.
        if (departmentId == 0) {
            cur = mDatabase.query(TABLE_STAFF,
                    projection,
                    null,
                    null, null, null,
                    orderBy);
        } else {
            final String on = StaffAssignmentTable.KEY_STAFF_ID + " = " + StaffTable.KEY_ID;
            final String where = StaffAssignmentTable.KEY_DEPARTMENT_ID + " = " + departmentId;
            final String query = DatabaseUtil.createJoinStatement(TABLE_STAFF_ASSIGNMENTS, TABLE_STAFF,
                    projection, on, where, orderBy);
            cur = mDatabase.rawQuery(query, null);
        }

        // Both branches use the same five-column projection, so StaffTable's COL_ indices 0 to 4
        // match either cursor.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Staff staff = new Staff();
            staff.id = cur.getInt(StaffTable.COL_ID);
            staff.fullName = cur.getString(StaffTable.COL_FULL_NAME);
            staff.userName = cur.getString(StaffTable.COL_USER_NAME);
            staff.email = cur.getString(StaffTable.COL_EMAIL);
            staff.mobile = cur.getString(StaffTable.COL_MOBILE);
            list.add(staff);
        }

        cur.close();
        return list;
    }

    /*
     * Staff Assignments
     */

    public void insertStaffAssignment(int staffId, int departmentId) {
        // The unique (staffid, departmentid) constraint with on conflict ignore turns a repeated
        // pair into a silent no-op, so the table never holds the same assignment twice.
        ContentValues values = new ContentValues();
        values.put(StaffAssignmentTable.KEY_STAFF_ID, staffId);
        values.put(StaffAssignmentTable.KEY_DEPARTMENT_ID, departmentId);
        mDatabase.insert(TABLE_STAFF_ASSIGNMENTS, null, values);
    }

    /*
     * Macro Categories
     */

    public int getMacroCount() {
        int count = 0;

        // Counts macros across every category; categories themselves are not counted.
        final String query = "select count (*) from " + TABLE_MACROS;
        Cursor cur = mDatabase.rawQuery(query, null);
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            count = cur.getInt(0);
        }

        cur.close();
        return count;
    }

    public void insertMacroCategory(MacroCategory category) {
        // The category table has no primary key or unique constraint, since "integer key" is only
        // a type name to SQLite. Inserting the same category twice keeps both rows, and only
        // clearDeskInfo(true) empties it.
        ContentValues values = new ContentValues();
        values.put(MacroCategoryTable.KEY_ID, category.id);
        values.put(MacroCategoryTable.KEY_PARENT_ID, category.parentId);
        values.put(MacroCategoryTable.KEY_TITLE, category.title);
        mDatabase.insert(TABLE_MACRO_CATEGORIES, null, values);
    }

    /*
     * Macros
     */

    public void insertMacro(Macro macro) {
        ContentValues values = new ContentValues();
        values.put(MacroTable.KEY_ID, macro.id);
        values.put(MacroTable.KEY_CATEGORY_ID, macro.categoryId);
        values.put(MacroTable.KEY_DEPARTMENT_ID, macro.departmentId);
        values.put(MacroTable.KEY_OWNER_ID, macro.ownerId);
        values.put(MacroTable.KEY_TYPE_ID, macro.typeId);
        values.put(MacroTable.KEY_STATUS_ID, macro.statusId);
        values.put(MacroTable.KEY_PRIORITY_ID, macro.priorityId);
        values.put(MacroTable.KEY_TAGS, macro.tags);
        values.put(MacroTable.KEY_TITLE, macro.title);
        values.put(MacroTable.KEY_CONTENT, macro.content);
        mDatabase.insert(TABLE_MACROS, null, values);
    }

    /**
     * Builds one mixed list for a level of the macro tree: first the subcategories whose parent is
     * categoryId, then the macros filed directly in that category, each group sorted by title
     * ignoring ASCII case.
     */
    public ArrayList<MacroItem> getMacroItems(int categoryId) {
        ArrayList<MacroItem> items = new ArrayList<MacroItem>();
        items.addAll(getMacroCategories(categoryId));
        items.addAll(getMacros(categoryId));
        return items;
    }

    public ArrayList<MacroCategory> getMacroCategories(int categoryId) {
        ArrayList<MacroCategory> list = new ArrayList<MacroCategory>();

        final String where = MacroCategoryTable.KEY_PARENT_ID + " = " + categoryId;
        String orderBy = MacroCategoryTable.KEY_TITLE + IGNORE_CASE;

        Cursor cur = mDatabase.query(TABLE_MACRO_CATEGORIES,
                null,
                where,
                null, null, null, orderBy);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            MacroCategory category = new MacroCategory();
            category.id = cur.getInt(MacroCategoryTable.COL_ID);
            category.parentId = cur.getInt(MacroCategoryTable.COL_PARENT_ID);
            category.title = cur.getString(MacroCategoryTable.COL_TITLE);
            list.add(category);
        }

        cur.close();
        return list;
    }

    /**
     * Returns null when no macro has the id. Since the table allows duplicates, the first matching
     * row found is used.
     */
    public Macro getMacro(int macroId) {
        final String where = MacroTable.KEY_ID + " = " + macroId;

        Cursor cur = mDatabase.query(TABLE_MACROS,
                null,
                where,
                null, null, null, null);

        Macro macro = null;
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            macro = new Macro();
            macro.id = cur.getInt(MacroTable.COL_ID);
            macro.categoryId = cur.getInt(MacroTable.COL_CATEGORY_ID);
            macro.departmentId = cur.getInt(MacroTable.COL_DEPARTMENT_ID);
            macro.ownerId = cur.getInt(MacroTable.COL_OWNER_ID);
            macro.typeId = cur.getInt(MacroTable.COL_TYPE_ID);
            macro.statusId = cur.getInt(MacroTable.COL_STATUS_ID);
            macro.priorityId = cur.getInt(MacroTable.COL_PRIORITY_ID);
            macro.tags = cur.getString(MacroTable.COL_TAGS);
            macro.title = cur.getString(MacroTable.COL_TITLE);
            macro.content = cur.getString(MacroTable.COL_CONTENT);
        }

        cur.close();
        return macro;
    }

    public ArrayList<Macro> getMacros(int categoryId) {
        ArrayList<Macro> list = new ArrayList<Macro>();

        final String where = MacroTable.KEY_CATEGORY_ID + " = " + categoryId;
        final String orderBy = MacroTable.KEY_TITLE + IGNORE_CASE;

        Cursor cur = mDatabase.query(TABLE_MACROS,
                null,
                where,
                null, null, null, orderBy);

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            Macro macro = new Macro();
            macro.id = cur.getInt(MacroTable.COL_ID);
            macro.categoryId = cur.getInt(MacroTable.COL_CATEGORY_ID);
            macro.departmentId = cur.getInt(MacroTable.COL_DEPARTMENT_ID);
            macro.ownerId = cur.getInt(MacroTable.COL_OWNER_ID);
            macro.typeId = cur.getInt(MacroTable.COL_TYPE_ID);
            macro.statusId = cur.getInt(MacroTable.COL_STATUS_ID);
            macro.priorityId = cur.getInt(MacroTable.COL_PRIORITY_ID);
            macro.tags = cur.getString(MacroTable.COL_TAGS);
            macro.title = cur.getString(MacroTable.COL_TITLE);
            macro.content = cur.getString(MacroTable.COL_CONTENT);
            list.add(macro);
        }

        cur.close();
        return list;
    }

    /*
     * Tickets
     */

    public void insertTicket(Ticket ticket) {
        // The ticket id column is unique with on conflict replace. Storing a ticket whose id is
        // already present deletes the old row and inserts a new one with a fresh _id and
        // timestamp, rather than failing.
        ContentValues values = new ContentValues();
        values.put(TicketTable.KEY_ID, ticket.id);
        values.put(TicketTable.KEY_DISPLAY_ID, ticket.displayId);
        values.put(TicketTable.KEY_DEPARTMENT_ID, ticket.departmentId);
        values.put(TicketTable.KEY_STATUS_ID, ticket.statusId);
        values.put(TicketTable.KEY_PRIORITY_ID, ticket.priorityId);
        values.put(TicketTable.KEY_TYPE_ID, ticket.typeId);
        values.put(TicketTable.KEY_SLA_PLAN_ID, ticket.slaPlanId);
        values.put(TicketTable.KEY_FLAG_TYPE, ticket.flagType);
        values.put(TicketTable.KEY_USER_ID, ticket.userId);
        values.put(TicketTable.KEY_OWNER_STAFF_ID, ticket.ownerStaffId);
        values.put(TicketTable.KEY_USER_FULL_NAME, ticket.userFullName);
        values.put(TicketTable.KEY_USER_ORGANIZATION, ticket.userOrganization);
        values.put(TicketTable.KEY_USER_EMAIL, ticket.userEmail);
        values.put(TicketTable.KEY_SUBJECT, ticket.subject);
        values.put(TicketTable.KEY_CREATION_TIME, ticket.creationTime);
        values.put(TicketTable.KEY_LAST_ACTIVITY, ticket.lastActivity);
        values.put(TicketTable.KEY_REPLY_DUE, ticket.replyDue);
        values.put(TicketTable.KEY_RESOLUTION_DUE, ticket.resolutionDue);
        values.put(TicketTable.KEY_IS_ESCALATED, ticket.isEscalated);
        values.put(TicketTable.KEY_HAS_ATTACHMENTS, ticket.hasAttachments);
        values.put(TicketTable.KEY_HAS_NOTES, ticket.hasNotes);
        values.put(TicketTable.KEY_HAS_BILLING, ticket.hasBilling);
        values.put(TicketTable.KEY_TAGS, ticket.tags);
        values.put(TicketTable.KEY_REPLY_COUNT, ticket.replyCount);
        // Insert time, not a ticket field. deleteOldItems ages rows by it, so every re-insert of a
        // ticket restarts its age.
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());

        // Added in DB v5
        values.put(TicketTable.KEY_SLA_PLAN_TITLE, ticket.slaPlanTitle);
        values.put(TicketTable.KEY_LAST_REPLIER, ticket.lastReplier);

        mDatabase.insert(TABLE_TICKETS, null, values);
    }

    public Cursor getTicketCursor(String requestId, String sortColumn,
                                  String sortOrder, String user) {
        // requestid groups the ticket ids that one list fetch stored through insertTicketKey. The
        // unqualified id and _id in the select resolve to the tickets table because the key table
        // names its columns keyid, requestid and ticketid.
        final String on = TicketKeyTable.KEY_TICKET_ID + " = " + TicketTable.KEY_ID;
        final String where = TicketKeyTable.KEY_REQUEST_ID + " = ?";
        // sortColumn and sortOrder are pasted into the SQL as text, so they must be a column or
        // alias from the select and one of SortOrder's values. keyid autoincrements and breaks
        // ties, so rows with equal sort values keep the order in which their keys were inserted.
        final String orderBy = sortColumn + " " + sortOrder + ", " + TicketKeyTable.KEY_ID;
        final String query = DatabaseUtil.createJoinStatement(TABLE_TICKET_KEY, TABLE_TICKETS,
                getTicketSelect(sortColumn, user), on, where, orderBy);
        // Only requestId is bound as a parameter.
        return mDatabase.rawQuery(query, new String[]{requestId});
    }

    public Ticket getTicket(int ticketId) {
        final String where = TicketTable.KEY_ID + " = " + ticketId;

        Cursor cur = mDatabase.query(TABLE_TICKETS,
                null,
                where,
                null, null, null, null);

        Ticket ticket = null;
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            ticket = new Ticket();
            ticket.id = cur.getInt(TicketTable.COL_ID);
            ticket.displayId = cur.getString(TicketTable.COL_DISPLAY_ID);
            ticket.departmentId = cur.getInt(TicketTable.COL_DEPARTMENT_ID);
            ticket.statusId = cur.getInt(TicketTable.COL_STATUS_ID);
            ticket.priorityId = cur.getInt(TicketTable.COL_PRIORITY_ID);
            ticket.typeId = cur.getInt(TicketTable.COL_TYPE_ID);
            ticket.slaPlanId = cur.getInt(TicketTable.COL_SLA_PLAN_ID);
            ticket.flagType = cur.getInt(TicketTable.COL_FLAG_TYPE);
            ticket.userId = cur.getInt(TicketTable.COL_USER_ID);
            ticket.ownerStaffId = cur.getInt(TicketTable.COL_OWNER_STAFF_ID);
            ticket.userFullName = cur.getString(TicketTable.COL_USER_FULL_NAME);
            ticket.userOrganization = cur.getString(TicketTable.COL_USER_ORGANIZATION);
            ticket.userEmail = cur.getString(TicketTable.COL_USER_EMAIL);
            ticket.subject = cur.getString(TicketTable.COL_SUBJECT);
            ticket.creationTime = cur.getInt(TicketTable.COL_CREATION_TIME);
            ticket.lastActivity = cur.getInt(TicketTable.COL_LAST_ACTIVITY);
            ticket.replyDue = cur.getInt(TicketTable.COL_REPLY_DUE);
            ticket.resolutionDue = cur.getInt(TicketTable.COL_RESOLUTION_DUE);
            ticket.isEscalated = (cur.getInt(TicketTable.COL_IS_ESCALATED) == 1);
            ticket.hasAttachments = (cur.getInt(TicketTable.COL_HAS_ATTACHMENTS) == 1);
            ticket.hasNotes = (cur.getInt(TicketTable.COL_HAS_NOTES) == 1);
            ticket.hasBilling = (cur.getInt(TicketTable.COL_HAS_BILLING) == 1);
            ticket.tags = cur.getString(TicketTable.COL_TAGS);
            ticket.replyCount = cur.getInt(TicketTable.COL_REPLY_COUNT);
            ticket.slaPlanTitle = cur.getString(TicketTable.COL_SLA_PLAN_TITLE);
            ticket.lastReplier = cur.getString(TicketTable.COL_LAST_REPLIER);
        }

        cur.close();
        return ticket;
    }

    /**
     * The unique (requestid, ticketid) constraint ignores repeats, so recording the same ticket
     * twice for one request keeps a single key row.
     */
    public void insertTicketKey(String requestId, int ticketId) {
        ContentValues values = new ContentValues();
        values.put(TicketKeyTable.KEY_REQUEST_ID, requestId);
        values.put(TicketKeyTable.KEY_TICKET_ID, ticketId);
        mDatabase.insert(TABLE_TICKET_KEY, null, values);
    }

    /**
     * Removes every key row for one request. The ticket rows are untouched and stay readable
     * through getTicket.
     */
    public void deleteTicketKeys(String requestId) {
        String whereClause = TicketKeyTable.KEY_REQUEST_ID + " = ";
        mDatabase.delete(TABLE_TICKET_KEY, whereClause + "?", new String[]{requestId});
    }

    /*
     * Starred
     */

    public void setStarredTicket(int ticketId, boolean starred) {
        // true inserts the ticket id and false deletes it. The id is the table's primary key, so
        // starring twice leaves one row. Starred ids are exempt from deleteOldItems.
        if (starred) {
            ContentValues values = new ContentValues();
            values.put(StarredTable.KEY_TICKET_ID, ticketId);
            mDatabase.insert(TABLE_STARRED, null, values);
        } else {
            String whereClause = StarredTable.KEY_TICKET_ID + " = ";
            mDatabase.delete(TABLE_STARRED, whereClause + ticketId, null);
        }
    }

    public boolean isStarredTicket(int ticketId) {
        Cursor cur = mDatabase.query(TABLE_STARRED,
                null,
                StarredTable.KEY_TICKET_ID + " = " + ticketId,
                null, null, null, null);

        // Any matching row means starred, and no row means false.
        boolean isStarred = (cur.getCount() != 0);
        cur.close();
        return isStarred;
    }

    /**
     * Lists every starred ticket joined to its stored ticket row, with the same columns as
     * getTicketCursor but no request filter. sortColumn and sortOrder are pasted in as text with
     * no secondary key.
     */
    public Cursor getStarredTicketsCursor(String sortColumn, String sortOrder, String user) {
        final String on = StarredTable.KEY_TICKET_ID + " = " + TicketTable.KEY_ID;
        final String orderBy = sortColumn + " " + sortOrder;
        final String query = DatabaseUtil.createJoinStatement(TABLE_STARRED, TABLE_TICKETS,
                getTicketSelect(sortColumn, user), on, null, orderBy);
        return mDatabase.rawQuery(query, null);
    }

    /*
     * Tickets (Helper)
     */

    private String[] getTicketSelect(String sort, String user) {
        // Builds the column list shared by both list cursors. It holds _id first for adapters,
        // then plain ticket columns, the caller's user column, and the lookup subqueries from
        // TicketSubquery. Last comes whatever getTicketExtraSelect derives from the sort column,
        // so the order by clause can reach it.
        return new String[]{PRIMARY_KEY_ID,
                TicketTable.KEY_ID,
                TicketTable.KEY_SUBJECT,
                user,
                TicketTable.KEY_RESOLUTION_DUE,
                TicketTable.KEY_SLA_PLAN_ID,
                TicketTable.KEY_IS_ESCALATED,
                TicketTable.KEY_HAS_ATTACHMENTS,
                TicketTable.KEY_OWNER_STAFF_ID,
                TicketTable.KEY_FLAG_TYPE,
                TicketTable.KEY_REPLY_COUNT,
                TicketSubquery.STATUS_TITLE,
                TicketSubquery.PRIORITY_TITLE,
                TicketSubquery.TYPE_TITLE,
                TicketSubquery.STATUS_BACKCOLOR,
                TicketSubquery.PRIORITY_BACKCOLOR,
                TicketSubquery.IS_STARRED,
                getTicketExtraSelect(sort)};
    }


    /**
     * For the priority display-order key, it returns the priority title plus the aliased
     * display-order subquery, which makes that sort resolvable. For any other key it returns the
     * key itself; "lastactivity", for example, simply selects that column again. A null sort
     * throws NullPointerException from equals.
     */
    private String getTicketExtraSelect(String sort) {
        if (sort.equals(TicketSubquery.KEY_PRIORITY_DISPLAY_ORDER)) {
            return TicketSubquery.PRIORITY_TITLE + ", " +
                    TicketSubquery.PRIORITY_DISPLAY_ORDER;
        }
        return sort;
    }

    /*
     * Posts
     */

    public void insertTicketPost(int ticketId, TicketPost post) {
        // Post id is unique with on conflict replace, so a post stored again replaces its old row.
        // ticketId links it to its ticket for getTicketPostCursor and deleteOldItems.
        ContentValues values = new ContentValues();
        values.put(PostTable.KEY_TICKET_ID, ticketId);
        values.put(PostTable.KEY_ID, post.id);
        values.put(PostTable.KEY_CREATION_TIME, post.creationTime);
        values.put(PostTable.KEY_FULL_NAME, post.fullName);
        values.put(PostTable.KEY_CONTENTS, post.contents);
        values.put(PostTable.KEY_HAS_ATTACHMENTS, post.hasAttachments);
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        mDatabase.insert(TABLE_POSTS, null, values);
    }

    public Cursor getTicketPostCursor(int ticketId) {
        final String where = PostTable.KEY_TICKET_ID + " = " + ticketId;
        // Newest posts first, by their creation time rather than the insert timestamp.
        final String orderBy = PostTable.KEY_CREATION_TIME + " desc";
        final String[] projection = {PRIMARY_KEY_ID,
                PostTable.KEY_ID,
                PostTable.KEY_CREATION_TIME,
                PostTable.KEY_FULL_NAME,
                PostTable.KEY_CONTENTS,
                PostTable.KEY_HAS_ATTACHMENTS};
        return mDatabase.query(TABLE_POSTS,
                projection,
                where,
                null, null, null, orderBy);
    }

    /*
     * Notes
     */

    public void insertTicketNote(int ticketId, TicketNote note) {
        // Same replace-on-id rule as posts. getTicketNoteCursor lists notes newest first by
        // creation time.
        ContentValues values = new ContentValues();
        values.put(NoteTable.KEY_TICKET_ID, ticketId);
        values.put(NoteTable.KEY_ID, note.id);
        values.put(NoteTable.KEY_CREATION_TIME, note.creationTime);
        values.put(NoteTable.KEY_CREATOR, note.creator);
        values.put(NoteTable.KEY_COLOR, note.color);
        values.put(NoteTable.KEY_CONTENTS, note.contents);
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        mDatabase.insert(TABLE_NOTES, null, values);
    }

    public Cursor getTicketNoteCursor(int ticketId) {
        final String where = NoteTable.KEY_TICKET_ID + " = " + ticketId;
        final String orderBy = NoteTable.KEY_CREATION_TIME + " desc";
        final String[] projection = {PRIMARY_KEY_ID,
                NoteTable.KEY_CREATION_TIME,
                NoteTable.KEY_CREATOR,
                NoteTable.KEY_CONTENTS,
                NoteTable.KEY_COLOR};
        return mDatabase.query(TABLE_NOTES,
                projection,
                where,
                null, null, null, orderBy);
    }

    /*
     * Billing
     */

    public void insertTicketBilling(int ticketId, TicketBilling billing) {
        // Billing rows carry no id of their own beyond the autoincrement _id, so inserting the
        // same entry twice stores two rows. deleteTicketBilling clears a ticket's entries so they
        // can be loaded again from scratch.
        ContentValues values = new ContentValues();
        values.put(BillingTable.KEY_TICKET_ID, ticketId);
        values.put(BillingTable.KEY_TIME_WORKED, billing.timeWorked);
        values.put(BillingTable.KEY_TIME_BILLABLE, billing.timeBillable);
        values.put(BillingTable.KEY_WORK_DATE, billing.workDate);
        values.put(BillingTable.KEY_BILL_DATE, billing.billDate);
        values.put(BillingTable.KEY_STAFF_NAME, billing.staffName);
        values.put(BillingTable.KEY_NOTE, billing.note);
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(BillingTable.KEY_COLOR, billing.color);
        mDatabase.insert(TABLE_BILLING, null, values);
    }

    public Cursor getTicketBillingCursor(int ticketId) {
        final String where = BillingTable.KEY_TICKET_ID + " = " + ticketId;
        final String orderBy = BillingTable.KEY_WORK_DATE + " desc";
        final String[] projection = {PRIMARY_KEY_ID,
                BillingTable.KEY_TIME_WORKED,
                BillingTable.KEY_TIME_BILLABLE,
                BillingTable.KEY_WORK_DATE,
                BillingTable.KEY_BILL_DATE,
                BillingTable.KEY_STAFF_NAME,
                BillingTable.KEY_NOTE,
                BillingTable.KEY_COLOR};
        return mDatabase.query(TABLE_BILLING,
                projection,
                where,
                null, null, null, orderBy);
    }


    /**
     * Removes all billing entries for one ticket, whatever their age or starred state.
     */
    public void deleteTicketBilling(int ticketId) {
        String whereClause = BillingTable.KEY_TICKET_ID + " = ";
        mDatabase.delete(TABLE_BILLING, whereClause + ticketId, null);
    }

    /*
     * Attachments
     */

    public void insertTicketAttachment(int ticketId, int postId, TicketAttachment attachment) {
        // Attachment id is unique with on conflict replace. Re-storing an attachment overwrites
        // its whole row, localPath included, with the values in the object passed in.
        ContentValues values = new ContentValues();
        values.put(AttachmentTable.KEY_TICKET_ID, ticketId);
        values.put(AttachmentTable.KEY_POST_ID, postId);
        values.put(AttachmentTable.KEY_ID, attachment.id);
        values.put(AttachmentTable.KEY_NAME, attachment.name);
        values.put(AttachmentTable.KEY_SIZE, attachment.size);
        values.put(AttachmentTable.KEY_TYPE, attachment.type);
        values.put(AttachmentTable.KEY_LOCAL_PATH, attachment.localPath);
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        mDatabase.insert(TABLE_ATTACHMENTS, null, values);
    }

    /**
     * Filtered by post only, not by ticket, and returned in table order with _id first.
     */
    public Cursor getTicketAttachmentCursor(int postId) {
        final String where = AttachmentTable.KEY_POST_ID + " = " + postId;
        final String[] projection = {PRIMARY_KEY_ID,
                AttachmentTable.KEY_ID,
                AttachmentTable.KEY_NAME,
                AttachmentTable.KEY_SIZE,
                AttachmentTable.KEY_TYPE,
                AttachmentTable.KEY_LOCAL_PATH};
        return mDatabase.query(TABLE_ATTACHMENTS,
                projection,
                where,
                null, null, null, null);
    }

    /**
     * Records where the attachment's file was saved. deleteOldItems later reads this path to
     * remove the file along with the row.
     */
    public void updateTicketAttachmentPath(int attachmentId, String path) {
        ContentValues values = new ContentValues();
        values.put(AttachmentTable.KEY_LOCAL_PATH, path);
        mDatabase.update(TABLE_ATTACHMENTS,
                values,
                AttachmentTable.KEY_ID + " = " + attachmentId,
                null);
    }

    /**
     * Restarts the attachment's age so deleteOldItems keeps it longer; nothing else in the row
     * changes.
     */
    public void updateTicketAttachmentTimestamp(int attachmentId) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        mDatabase.update(TABLE_ATTACHMENTS,
                values,
                AttachmentTable.KEY_ID + " = " + attachmentId,
                null);
    }

    public TicketAttachment getTicketAttachment(int attachmentId) {
        final String where = AttachmentTable.KEY_ID + " = " + attachmentId;
        final String[] projection = {
                AttachmentTable.KEY_ID,
                AttachmentTable.KEY_NAME,
                AttachmentTable.KEY_SIZE,
                AttachmentTable.KEY_TYPE,
                AttachmentTable.KEY_LOCAL_PATH};

        Cursor cur = mDatabase.query(TABLE_ATTACHMENTS,
                projection,
                where,
                null, null, null, null);

        TicketAttachment attachment = null;
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            attachment = new TicketAttachment();
            // The projection omits _id, so the five columns sit at 0 to 4 in the order listed. The
            // method returns null when the id is not stored.
            attachment.id = cur.getInt(0);
            attachment.name = cur.getString(1);
            attachment.size = cur.getInt(2);
            attachment.type = cur.getString(3);
            attachment.localPath = cur.getString(4);
        }

        cur.close();
        return attachment;
    }

    /*
        Custom Field Group
     */

    public void insertCustomFieldLink(int ticketId, int groupId) {
        // Links have no key or unique constraint, so the same ticket and group can be linked
        // twice. deleteTicketLinks removes all links of a ticket.
        ContentValues values = new ContentValues();
        values.put(LinksTable.KEY_GROUP_ID, groupId);
        values.put(LinksTable.KEY_TICKET_ID, ticketId);
        mDatabase.insert(TABLE_LINKS, null, values);
    }

    public void insertCustomFieldGroup(TicketCustomFieldGroup group) {
        ContentValues values = new ContentValues();
        // The group's own id goes into _id, an integer primary key with on conflict replace, so
        // storing a group again overwrites its title.
        values.put(PRIMARY_KEY_ID, group.id);
        values.put(GroupTable.KEY_TITLE, group.title);
        mDatabase.insert(TABLE_GROUPS, null, values);
    }

    /*
       Custom Field
    */

    public void insertCustomField(int groupId, TicketCustomField customField) {
        ContentValues values = new ContentValues();
        // Same replace-on-_id rule as groups: a field stored again replaces its row, including
        // which group it belongs to.
        values.put(PRIMARY_KEY_ID, customField.id);
        values.put(CustomFieldTable.KEY_TYPE, customField.type);
        values.put(CustomFieldTable.KEY_GROUP_ID, groupId);
        values.put(CustomFieldTable.KEY_TITLE, customField.title);
        values.put(CustomFieldTable.KEY_HAS_OPTIONS, customField.hasOptions);
        values.put(CustomFieldTable.KEY_DISPLAY_ORDER, customField.displayOrder);
        values.put(CustomFieldTable.KEY_DEFAULT, customField.defaultValue);
        mDatabase.insert(TABLE_CUSTOM, null, values);
    }

        /*
      Custom Field Options
     */

    public void insertCustomFieldOption(int customFieldId, TicketCustomFieldOption option) {
        ContentValues values = new ContentValues();
        // Options follow the same replace-on-_id rule. customFieldId ties the option to its field,
        // and parentId is stored as given.
        values.put(PRIMARY_KEY_ID, option.id);
        values.put(OptionTable.KEY_CUSTOM_FIELD_ID, customFieldId);
        values.put(OptionTable.KEY_PARENT_ID, option.parentId);
        values.put(OptionTable.KEY_TITLE, option.title);
        values.put(OptionTable.KEY_DEFAULT, option.isDefault);
        mDatabase.insert(TABLE_OPTIONS, null, values);
    }

        /*
        Custom Field Values
     */

    public void insertCustomFieldValue(TicketCustomFieldValue value) {
        // Values have only an autoincrement key, so a field may hold several rows per ticket.
        // getSelectedOptions collects all of them, while getCustomFieldValue reads only the first.
        ContentValues values = new ContentValues();
        values.put(ValueTable.KEY_TICKET_ID, value.ticketId);
        values.put(ValueTable.KEY_CUSTOM_FIELD_ID, value.customFieldId);
        values.put(ValueTable.KEY_VALUE, value.value);
        values.put(ValueTable.KEY_SELECTED_OPTION_ID, value.selectedOptionId);
        mDatabase.insert(TABLE_VALUES, null, values);
    }


    public Cursor getCustomFieldGroupsCursor(int ticketId) {
        // Returns a cursor with a single groupid column, one row per link for the ticket, so
        // duplicate links appear twice.
        String query = "SELECT groupid FROM " + TABLE_LINKS + " WHERE ticketid" + " = " + ticketId;
        return mDatabase.rawQuery(query, null);
    }


    public Cursor getCustomFieldsByGroup(int groupId) {
        final String where = CustomFieldTable.KEY_GROUP_ID + " = " + groupId;
        final String[] projection = {PRIMARY_KEY_ID,
                CustomFieldTable.KEY_TYPE,
                CustomFieldTable.KEY_DEFAULT,
                CustomFieldTable.KEY_TITLE,
                CustomFieldTable.KEY_HAS_OPTIONS};
        // Fields come in ascending display order, and the projection starts with _id for adapters.
        final String orderBy = CustomFieldTable.KEY_DISPLAY_ORDER + " asc";
        return mDatabase.query(TABLE_CUSTOM,
                projection,
                where,
                null, null, null, orderBy);
    }


    public String getCustomFieldValue(int ticketId, int customFieldId) {
        TicketCustomFieldValue value = new TicketCustomFieldValue();
        String where = ValueTable.KEY_TICKET_ID + " = " + ticketId + " and " +
                ValueTable.KEY_CUSTOM_FIELD_ID + " = " + customFieldId;
        Cursor cursor = mDatabase.query(TABLE_VALUES, null, where, null, null, null, null);
        // Reads the value column of the first row for that ticket and field. With no row, the
        // returned string is whatever a new TicketCustomFieldValue holds in value.
        if (cursor.moveToFirst()) {
            value.value = cursor.getString(cursor.getColumnIndex(ValueTable.KEY_VALUE));
        }
        cursor.close();
        return value.value;
    }


    public ArrayList<TicketCustomFieldOption> getSelectedOptions(int customFieldId, int ticketId) {
        ArrayList<TicketCustomFieldOption> optionList = new ArrayList<TicketCustomFieldOption>();
        String optionIds = "";
        Cursor cursor, cursor2;
        String[] projection = {ValueTable.KEY_SELECTED_OPTION_ID};
        String where = ValueTable.KEY_TICKET_ID + " = " + ticketId + " AND " +
                ValueTable.KEY_CUSTOM_FIELD_ID + " = " + customFieldId;
        cursor = mDatabase.query(TABLE_VALUES, projection, where, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Collects the selected option ids as a comma list: rows 12 and 15 give "12,15,", and
            // the trailing comma is then cut to leave "12,15".
            optionIds += cursor.getInt(cursor.getColumnIndex(ValueTable.KEY_SELECTED_OPTION_ID)) + ",";
            cursor.moveToNext();
        }
        // check if not empty
        if (!optionIds.equals("")) {
            // remove the last comma
            optionIds = optionIds.substring(0, optionIds.length() - 1);
        }
        // Looks up titles for those ids. With no selections the clause becomes _id IN (), which
        // SQLite accepts and matches no rows, so an empty list comes back. Titles arrive in option
        // table order, and only title is set on each result.
        cursor2 = mDatabase.query(TABLE_OPTIONS, new String[]{OptionTable.KEY_TITLE}, PRIMARY_KEY_ID + " IN (" + optionIds + ")", null, null, null, null);
        // loop through and populate the list object
        cursor2.moveToFirst();
        while (!cursor2.isAfterLast()) {
            TicketCustomFieldOption option = new TicketCustomFieldOption();
            option.title = cursor2.getString(cursor2.getColumnIndex(OptionTable.KEY_TITLE));
            optionList.add(option);
            cursor2.moveToNext();
        }
        // careful to close the cursors to prevent leaks
        cursor.close();
        cursor2.close();
        return optionList;
    }


    /**
     * Always returns a group object. title and id are set only when a row exists, so a missing
     * group comes back holding the new object's defaults.
     */
    public TicketCustomFieldGroup getCustomFieldGroup(int groupId) {
        TicketCustomFieldGroup group = new TicketCustomFieldGroup();
        Cursor cursor = mDatabase.query(TABLE_GROUPS, new String[]{GroupTable.KEY_TITLE}, PRIMARY_KEY_ID + " = " + groupId, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            group.title = cursor.getString(cursor.getColumnIndex(GroupTable.KEY_TITLE));
            group.id = groupId;
        }
        cursor.close();
        return group;

    }

    public void deleteCustomFieldValues(int ticketId) {
        // The id is quoted as text, yet it still matches stored integers because SQLite applies
        // the column's integer affinity to the literal before comparing.
        mDatabase.delete(TABLE_VALUES, ValueTable.KEY_TICKET_ID + " = '" + ticketId + "'", null);
    }

    public void deleteTicketLinks(int ticketId) {
        mDatabase.delete(TABLE_LINKS, LinksTable.KEY_TICKET_ID + " = '" + ticketId + "'", null);
    }

    /*
     * Extras
     */

    public void deleteTicket(int ticketId) {
        // Deleting the ticket row fires the cleanup trigger, which removes its ticket key rows.
        // Posts, notes, billing and attachments are not touched by this method.
        mDatabase.delete(TABLE_TICKETS, TicketTable.KEY_ID + " = '" + ticketId + "'", null);
    }


    public void deleteOldItems(long timeCutoff) {
        // With timeCutoff 86,400,000 and a current time of 1,000,000,000,000, oldestAllowed is
        // 999,913,600,000, and every row stamped at or before it is removed.
        final long oldestAllowed = System.currentTimeMillis() - timeCutoff;
        // Each statement puts its own ticket column in front of this fragment, so it reads, for
        // example, "ticketid not in ((select ticketid from starred)) and timestamp <=
        // oldestAllowed". Starred tickets keep all their data, and each table is aged by its own
        // timestamp.
        final String where = " not in ((select " + StarredTable.KEY_TICKET_ID +
                " from " + TABLE_STARRED + ")) and " +
                KEY_TIMESTAMP + " <= " + oldestAllowed;
        // Removing old ticket rows also fires the cleanup trigger, which drops their request keys.
        mDatabase.delete(TABLE_TICKETS, TicketTable.KEY_ID + where, null);
        mDatabase.delete(TABLE_POSTS, PostTable.KEY_TICKET_ID + where, null);
        mDatabase.delete(TABLE_NOTES, NoteTable.KEY_TICKET_ID + where, null);
        mDatabase.delete(TABLE_BILLING, BillingTable.KEY_TICKET_ID + where, null);

        // File paths are read before the attachment rows are deleted, since those rows are the
        // only record of them. Null and empty paths fail the != '' test and are skipped.
        // File.delete returns false instead of throwing when a file cannot be removed, and that
        // result is ignored.
        Cursor cursor = mDatabase.query(TABLE_ATTACHMENTS,
                new String[]{AttachmentTable.KEY_LOCAL_PATH},
                AttachmentTable.KEY_TICKET_ID + where +
                        " and " + AttachmentTable.KEY_LOCAL_PATH + " != ''",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            File file = new File(cursor.getString(0));
            file.delete();
            cursor.moveToNext();
        }
        cursor.close();

        mDatabase.delete(TABLE_ATTACHMENTS, AttachmentTable.KEY_TICKET_ID + where, null);
    }

    //
    // Database Helper
    //

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * SQLiteOpenHelper calls onCreate when the file has no schema version and onUpgrade when
         * the stored version is below DATABASE_VERSION.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String query;

            // onCreate must produce the full current schema on its own, because a new install
            // never runs onUpgrade. It therefore already includes every table and column that the
            // upgrade cases add.
            query = "create table " + TABLE_SUMMARY + " ("
                    + SummaryTable.KEY_TYPE + " integer primary key not null, "
                    + SummaryTable.KEY_COUNT + " integer);";
            db.execSQL(query);

            query = "create table " + TABLE_DEPARTMENTS + " ("
                    + DepartmentTable.KEY_ID + " integer primary key not null, "
                    + DepartmentTable.KEY_TITLE + " text not null, "
                    + DepartmentTable.KEY_ASSIGNED + " integer, "
                    + DepartmentTable.KEY_PARENT_ID + " integer);";
            db.execSQL(query);

            // One row per collapsed department id. A department counts as collapsed by presence
            // alone, as getAllDepartments reads it.
            query = "create table " + TABLE_COLLAPSED_DEPARTMENTS + " ("
                    + CollapsedDepartmentTable.KEY_DEPARTMENT_ID + " integer primary key not null on conflict ignore);";
            db.execSQL(query);

            query = "create table " + TABLE_STATUSES + " ("
                    + StatusTable.KEY_ID + " integer primary key not null, "
                    + StatusTable.KEY_TITLE + " text not null, "
                    + StatusTable.KEY_DEPARTMENT_ID + " integer, "
                    + StatusTable.KEY_DISPLAY_ORDER + " integer, "
                    + StatusTable.KEY_MARK_RESOLVED + " integer, "
                    + StatusTable.KEY_CAN_CHANGE + " integer, "
                    + StatusTable.KEY_BACK_COLOR + " text);";
            db.execSQL(query);

            // Keyed only by _id, with no unique constraint on the department and status pair.
            query = "create table " + TABLE_TICKET_COUNTS + " ("
                    + PRIMARY_KEY_ID + " integer primary key not null, "
                    + TicketCountTable.KEY_DEPARTMENT_ID + " integer not null, "
                    + TicketCountTable.KEY_STATUS_ID + " integer, "
                    + TicketCountTable.KEY_HAS_NEW + " integer, "
                    + TicketCountTable.KEY_COUNT + " integer);";
            db.execSQL(query);

            query = "create table " + TABLE_PRIORITIES + " ("
                    + PriorityTable.KEY_ID + " integer primary key not null, "
                    + PriorityTable.KEY_TITLE + " text not null, "
                    + PriorityTable.KEY_BACKCOLOR + " integer, "
                    + PriorityTable.KEY_DISPLAY_ORDER + " integer);";
            db.execSQL(query);

            query = "create table " + TABLE_TICKET_TYPES + " ("
                    + TicketTypeTable.KEY_ID + " integer primary key not null, "
                    + TicketTypeTable.KEY_TITLE + " text not null, "
                    + TicketTypeTable.KEY_DEPARTMENT_ID + " integer, "
                    + TicketTypeTable.KEY_DISPLAY_ORDER + " integer);";
            db.execSQL(query);

            query = "create table " + TABLE_FILTERS + " ("
                    + FilterTable.KEY_ID + " integer primary key not null, "
                    + FilterTable.KEY_TITLE + " text not null);";
            db.execSQL(query);

            query = "create table " + TABLE_EMAIL_QUEUES + " ("
                    + EmailQueueTable.KEY_ID + " integer primary key not null, "
                    + EmailQueueTable.KEY_EMAIL + " text not null, "
                    + EmailQueueTable.KEY_DEPARTMENT_ID + " integer);";
            db.execSQL(query);

            query = "create table " + TABLE_STAFF_GROUPS + " ("
                    + StaffGroupTable.KEY_ID + " integer primary key not null, "
                    + StaffGroupTable.KEY_TITLE + " text not null);";
            db.execSQL(query);

            query = "create table " + TABLE_STAFF + " ("
                    + StaffTable.KEY_ID + " integer primary key not null, "
                    + StaffTable.KEY_FULL_NAME + " text not null, "
                    + StaffTable.KEY_USER_NAME + " text, "
                    + StaffTable.KEY_EMAIL + " text, "
                    + StaffTable.KEY_MOBILE + " text);";
            db.execSQL(query);

            query = "create table " + TABLE_STAFF_ASSIGNMENTS + " ("
                    + StaffAssignmentTable.KEY_STAFF_ID + " integer key, "
                    + StaffAssignmentTable.KEY_DEPARTMENT_ID + " integer key, "
                    + "unique (" + StaffAssignmentTable.KEY_STAFF_ID
                    + "," + StaffAssignmentTable.KEY_DEPARTMENT_ID + ") on conflict ignore);";
            db.execSQL(query);

            query = "create table " + TABLE_MACRO_CATEGORIES + " ("
                    + MacroCategoryTable.KEY_ID + " integer key, "
                    + MacroCategoryTable.KEY_PARENT_ID + " integer key, "
                    + MacroCategoryTable.KEY_TITLE + " text);";
            db.execSQL(query);

            query = "create table " + TABLE_MACROS + " ("
                    + MacroTable.KEY_ID + " integer key, "
                    + MacroTable.KEY_CATEGORY_ID + " integer key, "
                    + MacroTable.KEY_DEPARTMENT_ID + " integer, "
                    + MacroTable.KEY_OWNER_ID + " integer, "
                    + MacroTable.KEY_TYPE_ID + " integer, "
                    + MacroTable.KEY_STATUS_ID + " integer, "
                    + MacroTable.KEY_PRIORITY_ID + " integer, "
                    + MacroTable.KEY_TAGS + " text, "
                    + MacroTable.KEY_TITLE + " text, "
                    + MacroTable.KEY_CONTENT + " text);";
            db.execSQL(query);

            createTicketTable(db, TABLE_TICKETS);

            // keyid autoincrements, which lets getTicketCursor use it as a tie-breaker in
            // insertion order. The unique pair constraint ignores repeats.
            query = "create table " + TABLE_TICKET_KEY + " ("
                    + TicketKeyTable.KEY_ID + " integer primary key autoincrement, "
                    + TicketKeyTable.KEY_REQUEST_ID + " text key not null, "
                    + TicketKeyTable.KEY_TICKET_ID + " integer not null, "
                    + "unique (" + TicketKeyTable.KEY_REQUEST_ID + "," + TicketKeyTable.KEY_TICKET_ID + ") on conflict ignore);";
            db.execSQL(query);

            createPostTable(db, TABLE_POSTS);
            createNoteTable(db, TABLE_NOTES);
            createBillingTable(db, TABLE_BILLING);
            createAttachmentTable(db, TABLE_ATTACHMENTS);

            query = "create table " + TABLE_STARRED + " ("
                    + StarredTable.KEY_TICKET_ID + " integer primary key not null on conflict ignore);";
            db.execSQL(query);

            createGroupTable(db, TABLE_GROUPS);
            createCustomFieldTable(db, TABLE_CUSTOM);
            createOptionsTable(db, TABLE_OPTIONS);
            createValuesTable(db, TABLE_VALUES);
            createLinksTable(db, TABLE_LINKS);

            // Runs after each deleted ticket row, including those removed by deleteTicket and
            // deleteOldItems, and deletes every ticket key pointing at old.id. No request list is
            // left referring to a removed ticket.
            query = "create trigger " + TRIGGER_CLEANUP + " after delete on " + TABLE_TICKETS
                    + " begin delete from " + TABLE_TICKET_KEY + " where " + TABLE_TICKET_KEY + "." + TicketKeyTable.KEY_TICKET_ID
                    + " = old." + TicketTable.KEY_ID + "; end;";
            db.execSQL(query);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // No case breaks before the last, so every step from the stored version onward runs in
            // order. From version 3, for example, the billing colour column, the two ticket
            // columns and the collapsed departments table are added, which leaves the schema equal
            // to onCreate's.
            switch (oldVersion) {
                case 1:
                    createBillingTable(db, TABLE_BILLING);
                case 2:
                    createGroupTable(db, TABLE_GROUPS);
                    createCustomFieldTable(db, TABLE_CUSTOM);
                    createOptionsTable(db, TABLE_OPTIONS);
                    createValuesTable(db, TABLE_VALUES);
                    createLinksTable(db, TABLE_LINKS);
                    // ALTER TABLE appends the column last, which matches bgcolor's last place in
                    // onCreate and StatusTable.COL_BACK_COLOR = 6.
                    db.execSQL("ALTER TABLE " + TABLE_STATUSES + " ADD COLUMN " + StatusTable.KEY_BACK_COLOR + " text");

                case 3:
                    // A version 1 database got the billing table with its colour column in case 1.
                    if (oldVersion > 1) {
                        db.execSQL("ALTER TABLE " + TABLE_BILLING + " ADD COLUMN " + BillingTable.KEY_COLOR + " text");
                    }
                case 4:
                    // ALTER TABLE adds these columns after timestamp. That is the position
                    // TicketTable's COL_SLA_PLAN_TITLE and COL_LAST_REPLIER (26 and 27) assume,
                    // and the one createTicketTable also uses.
                    db.execSQL("ALTER TABLE " + TABLE_TICKETS + " ADD COLUMN " + TicketTable.KEY_SLA_PLAN_TITLE + " text");
                    db.execSQL("ALTER TABLE " + TABLE_TICKETS + " ADD COLUMN " + TicketTable.KEY_LAST_REPLIER + " text");
                case 5:
                    createCollapsedDepartmentsTable(db, TABLE_COLLAPSED_DEPARTMENTS);
                    break;
                default:
                    break;
            }
        }

        private void createTicketTable(SQLiteDatabase db, String table) {
            String query;
            // _id autoincrements per row, while id holds the ticket's own number and is unique
            // with on conflict replace, which is what makes insertTicket overwrite. This column
            // order fixes TicketTable's COL_ indices: _id at 0, id through replycount at 1 to 24,
            // timestamp at 25, then the two later columns at 26 and 27.
            query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + TicketTable.KEY_ID + " integer key not null unique on conflict replace, "
                    + TicketTable.KEY_DISPLAY_ID + " text, "
                    + TicketTable.KEY_DEPARTMENT_ID + " integer, "
                    + TicketTable.KEY_STATUS_ID + " integer, "
                    + TicketTable.KEY_PRIORITY_ID + " integer, "
                    + TicketTable.KEY_TYPE_ID + " integer, "
                    + TicketTable.KEY_SLA_PLAN_ID + " integer, "
                    + TicketTable.KEY_FLAG_TYPE + " integer, "
                    + TicketTable.KEY_USER_ID + " integer, "
                    + TicketTable.KEY_OWNER_STAFF_ID + " integer, "
                    + TicketTable.KEY_USER_FULL_NAME + " text, "
                    + TicketTable.KEY_USER_ORGANIZATION + " text, "
                    + TicketTable.KEY_USER_EMAIL + " text, "
                    + TicketTable.KEY_SUBJECT + " text, "
                    + TicketTable.KEY_CREATION_TIME + " integer, "
                    + TicketTable.KEY_LAST_ACTIVITY + " integer, "
                    + TicketTable.KEY_REPLY_DUE + " integer, "
                    + TicketTable.KEY_RESOLUTION_DUE + " integer, "
                    + TicketTable.KEY_IS_ESCALATED + " integer, "
                    + TicketTable.KEY_HAS_ATTACHMENTS + " integer, "
                    + TicketTable.KEY_HAS_NOTES + " integer, "
                    + TicketTable.KEY_HAS_BILLING + " integer, "
                    + TicketTable.KEY_TAGS + " text, "
                    + TicketTable.KEY_REPLY_COUNT + " integer, "
                    + KEY_TIMESTAMP + " integer, "
                    + TicketTable.KEY_SLA_PLAN_TITLE + " text, "
                    + TicketTable.KEY_LAST_REPLIER + " text);";
            db.execSQL(query);
        }

        private void createPostTable(SQLiteDatabase db, String table) {
            // Post id is unique with replace, and ticketid is required. "integer key" on ticketid
            // is only a type name and adds no index or constraint.
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + PostTable.KEY_TICKET_ID + " integer key not null, "
                    + PostTable.KEY_ID + " integer key not null unique on conflict replace, "
                    + PostTable.KEY_CREATION_TIME + " integer, "
                    + PostTable.KEY_FULL_NAME + " text, "
                    + PostTable.KEY_CONTENTS + " text, "
                    + PostTable.KEY_HAS_ATTACHMENTS + " integer, "
                    + KEY_TIMESTAMP + " integer);";
            db.execSQL(query);
        }

        private void createNoteTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + NoteTable.KEY_TICKET_ID + " integer key not null, "
                    + NoteTable.KEY_ID + " integer key not null unique on conflict replace, "
                    + NoteTable.KEY_CREATION_TIME + " integer, "
                    + NoteTable.KEY_CREATOR + " text, "
                    + NoteTable.KEY_COLOR + " integer, "
                    + NoteTable.KEY_CONTENTS + " text, "
                    + KEY_TIMESTAMP + " integer);";
            db.execSQL(query);
        }

        private void createBillingTable(SQLiteDatabase db, String table) {
            // Unlike posts and notes there is no incoming id column, so rows are never replaced,
            // only added or deleted. The colour column is part of this definition, so a version 1
            // upgrade that creates the table gets it too.
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + BillingTable.KEY_TICKET_ID + " integer key not null, "
                    + BillingTable.KEY_TIME_WORKED + " integer, "
                    + BillingTable.KEY_TIME_BILLABLE + " integer, "
                    + BillingTable.KEY_WORK_DATE + " integer, "
                    + BillingTable.KEY_BILL_DATE + " integer, "
                    + BillingTable.KEY_STAFF_NAME + " text, "
                    + BillingTable.KEY_NOTE + " text, "
                    + BillingTable.KEY_COLOR + " text, "
                    + KEY_TIMESTAMP + " integer);";
            db.execSQL(query);
        }

        private void createAttachmentTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + AttachmentTable.KEY_TICKET_ID + " integer key not null, "
                    + AttachmentTable.KEY_POST_ID + " integer key not null, "
                    + AttachmentTable.KEY_ID + " integer key not null unique on conflict replace, "
                    + AttachmentTable.KEY_NAME + " text, "
                    + AttachmentTable.KEY_SIZE + " integer, "
                    + AttachmentTable.KEY_TYPE + " text, "
                    + AttachmentTable.KEY_LOCAL_PATH + " text, "
                    + KEY_TIMESTAMP + " integer);";
            db.execSQL(query);
        }

        private void createLinksTable(SQLiteDatabase db, String table) {
            // No key or uniqueness here. Each on conflict clause belongs to the not null
            // constraint before it.
            String query = "create table " + table + " ("
                    + LinksTable.KEY_TICKET_ID + " integer key not null on conflict replace, "
                    + LinksTable.KEY_GROUP_ID + " integer key not null on conflict replace);";
            db.execSQL(query);
        }

        private void createGroupTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key on conflict replace, "
                    + GroupTable.KEY_TITLE + " text);";
            db.execSQL(query);
        }

        private void createCustomFieldTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key on conflict replace, "
                    + CustomFieldTable.KEY_TYPE + " text, "
                    + CustomFieldTable.KEY_GROUP_ID + " integer not null, "
                    + CustomFieldTable.KEY_TITLE + " text, "
                    + CustomFieldTable.KEY_HAS_OPTIONS + " integer, "
                    + CustomFieldTable.KEY_DISPLAY_ORDER + " integer, "
                    + CustomFieldTable.KEY_DEFAULT + " text);";
            db.execSQL(query);
        }

        private void createOptionsTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key on conflict replace, "
                    + OptionTable.KEY_CUSTOM_FIELD_ID + " integer not null, "
                    + OptionTable.KEY_TITLE + " text, "
                    + OptionTable.KEY_DEFAULT + " integer, "
                    + OptionTable.KEY_PARENT_ID + " integer);";
            db.execSQL(query);
        }

        private void createValuesTable(SQLiteDatabase db, String table) {
            // The on conflict clause belongs to customfieldid's not null constraint. Nothing apart
            // from _id is unique, so several value rows per ticket and field are allowed.
            String query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + ValueTable.KEY_CUSTOM_FIELD_ID + " integer not null on conflict replace, "
                    + ValueTable.KEY_TICKET_ID + " integer not null, "
                    + ValueTable.KEY_SELECTED_OPTION_ID + " integer , " + ValueTable.KEY_VALUE + " text);";
            db.execSQL(query);
        }

        private void createSlaPlansTable(SQLiteDatabase db, String table) {
            String query;
            // Same pattern as the ticket table: _id autoincrements and the incoming id is unique
            // with replace, so storing a plan again overwrites its title.
            query = "create table " + table + " ("
                    + PRIMARY_KEY_ID + " integer primary key autoincrement, "
                    + SlaPlansTable.KEY_ID + " integer not null unique on conflict replace, "
                    + SlaPlansTable.KEY_TITLE + " text);";
            db.execSQL(query);
        }

        private void createCollapsedDepartmentsTable(SQLiteDatabase db, String table) {
            String query = "create table " + table + " ("
                    + CollapsedDepartmentTable.KEY_DEPARTMENT_ID + " integer primary key not null on conflict ignore);";
            db.execSQL(query);
        }
    }

    /**
     * KEY_TYPE is the summary table's primary key and holds a SummaryTableType value; the count
     * goes in the column named by KEY_COUNT.
     */
    public interface SummaryTable {
        String KEY_TYPE = "type";
        String KEY_COUNT = "title";

        int COL_TYPE = 0;
        int COL_COUNT = 1;
    }

    /**
     * COL_ indices follow onCreate's department column order, and they also hold for
     * getAllDepartments, whose subselect keeps these four columns first.
     */
    public interface DepartmentTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
        String KEY_ASSIGNED = "assigned";
        String KEY_PARENT_ID = "parentid";

        int COL_ID = 0;
        int COL_TITLE = 1;
        int COL_ASSIGNED = 2;
        int COL_PARENT_ID = 3;
    }

    public interface CollapsedDepartmentTable {
        String KEY_DEPARTMENT_ID = "departmentid";

        int COL_ID = 0;
    }

    /**
     * Indices follow onCreate's column order, with bgcolor last at 6. getAllStatuses reads by
     * them, and getAllStatusesWithExtra adds its two joined columns after them.
     */
    public interface StatusTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
        String KEY_DEPARTMENT_ID = "departmentid";
        String KEY_DISPLAY_ORDER = "displayorder";
        String KEY_MARK_RESOLVED = "markresolved";
        String KEY_CAN_CHANGE = "canchange";
        String KEY_BACK_COLOR = "bgcolor";

        int COL_ID = 0;
        int COL_TITLE = 1;
        int COL_DEPARTMENT_ID = 2;
        int COL_DISPLAY_ORDER = 3;
        int COL_MARK_RESOLVED = 4;
        int COL_CAN_CHANGE = 5;
        int COL_BACK_COLOR = 6;
    }

    public interface TicketCountTable {
        String KEY_DEPARTMENT_ID = "departmentid";
        String KEY_STATUS_ID = "statusid";
        String KEY_HAS_NEW = "hasnew";
        String KEY_COUNT = "count";

        int COL_DEPARTMENT_ID = 0;
        int COL_STATUS_ID = 1;
        int COL_HAS_NEW = 2;
        int COL_COUNT = 3;
    }

    /**
     * Indices match the priorities table's creation order: id, title, backcolor, displayorder.
     */
    public interface PriorityTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
        String KEY_BACKCOLOR = "backcolor";
        String KEY_DISPLAY_ORDER = "displayorder";

        int COL_ID = 0;
        int COL_TITLE = 1;
        int COL_BACKCOLOR = 2;
        int COL_DISPLAY_ORDER = 3;
    }

    public interface TicketTypeTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
        String KEY_DEPARTMENT_ID = "departmentid";
        String KEY_DISPLAY_ORDER = "displayorder";

        int COL_ID = 0;
        int COL_TITLE = 1;
        int COL_DEPARTMENT_ID = 2;
        int COL_DISPLAY_ORDER = 3;
    }

    public interface FilterTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";

        int COL_ID = 0;
        int COL_TITLE = 1;
    }

    public interface EmailQueueTable {
        String KEY_ID = "id";
        String KEY_EMAIL = "email";
        String KEY_DEPARTMENT_ID = "departmentid";

        int COL_ID = 0;
        int COL_EMAIL = 1;
        int COL_DEPARTMENT_ID = 2;
    }

    public interface StaffGroupTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";

        int COL_ID = 0;
        int COL_TITLE = 1;
    }

    public interface StaffTable {
        String KEY_ID = "id";
        String KEY_FULL_NAME = "fullname";
        String KEY_USER_NAME = "username";
        String KEY_EMAIL = "email";
        String KEY_MOBILE = "mobile";

        int COL_ID = 0;
        int COL_FULL_NAME = 1;
        int COL_USER_NAME = 2;
        int COL_EMAIL = 3;
        int COL_MOBILE = 4;
    }

    public interface StaffAssignmentTable {
        String KEY_STAFF_ID = "staffid";
        String KEY_DEPARTMENT_ID = "departmentid";
    }

    /**
     * Indices match the creation order id, parentid, title; MacroTable's run from 0 to 9 the same
     * way through content.
     */
    public interface MacroCategoryTable {
        String KEY_ID = "id";
        String KEY_PARENT_ID = "parentid";
        String KEY_TITLE = "title";

        int COL_ID = 0;
        int COL_PARENT_ID = 1;
        int COL_TITLE = 2;
    }

    public interface MacroTable {
        String KEY_ID = "id";
        String KEY_CATEGORY_ID = "categoryid";
        String KEY_DEPARTMENT_ID = "departmentid";
        String KEY_OWNER_ID = "ownerid";
        String KEY_TYPE_ID = "typeid";
        String KEY_STATUS_ID = "statusid";
        String KEY_PRIORITY_ID = "priorityid";
        String KEY_TAGS = "tags";
        String KEY_TITLE = "title";
        String KEY_CONTENT = "content";

        int COL_ID = 0;
        int COL_CATEGORY_ID = 1;
        int COL_DEPARTMENT_ID = 2;
        int COL_OWNER_ID = 3;
        int COL_TYPE_ID = 4;
        int COL_STATUS_ID = 5;
        int COL_PRIORITY_ID = 6;
        int COL_TAGS = 7;
        int COL_TITLE = 8;
        int COL_CONTENT = 9;
    }

    public interface TicketTable {
        String KEY_ID = "id";
        String KEY_DISPLAY_ID = "displayid";
        String KEY_DEPARTMENT_ID = "departmentid";
        String KEY_STATUS_ID = "statusid";
        String KEY_PRIORITY_ID = "priorityid";
        String KEY_TYPE_ID = "typeid";
        String KEY_SLA_PLAN_ID = "slaplanid";
        String KEY_FLAG_TYPE = "flagtype";
        String KEY_USER_ID = "userid";
        String KEY_OWNER_STAFF_ID = "ownerstaffid";
        String KEY_USER_FULL_NAME = "userfullname";
        String KEY_USER_ORGANIZATION = "useroganization";
        String KEY_USER_EMAIL = "useremail";
        String KEY_SUBJECT = "subject";
        String KEY_CREATION_TIME = "creationtime";
        String KEY_LAST_ACTIVITY = "lastactivity";
        String KEY_REPLY_DUE = "replydue";
        String KEY_RESOLUTION_DUE = "resolutiondue";
        String KEY_IS_ESCALATED = "isescalated";
        String KEY_HAS_ATTACHMENTS = "hasattachments";
        String KEY_HAS_NOTES = "hasnotes";
        String KEY_HAS_BILLING = "hasbilling";
        String KEY_TAGS = "tags";
        String KEY_REPLY_COUNT = "replycount";

        // Added in DB v5
        String KEY_SLA_PLAN_TITLE = "slaplantitle";
        String KEY_LAST_REPLIER = "lastreplier";

        /**
         * Indices start at 1 because _id occupies column 0, and 25 is skipped because timestamp
         * sits there. getTicket reads by these positions from an all-columns query.
         */
        int COL_ID = 1;
        int COL_DISPLAY_ID = 2;
        int COL_DEPARTMENT_ID = 3;
        int COL_STATUS_ID = 4;
        int COL_PRIORITY_ID = 5;
        int COL_TYPE_ID = 6;
        int COL_SLA_PLAN_ID = 7;
        int COL_FLAG_TYPE = 8;
        int COL_USER_ID = 9;
        int COL_OWNER_STAFF_ID = 10;
        int COL_USER_FULL_NAME = 11;
        int COL_USER_ORGANIZATION = 12;
        int COL_USER_EMAIL = 13;
        int COL_SUBJECT = 14;
        int COL_CREATION_TIME = 15;
        int COL_LAST_ACTIVITY = 16;
        int COL_REPLY_DUE = 17;
        int COL_RESOLUTION_DUE = 18;
        int COL_IS_ESCALATED = 19;
        int COL_HAS_ATTACHMENTS = 20;
        int COL_HAS_NOTES = 21;
        int COL_HAS_BILLING = 22;
        int COL_TAGS = 23;
        int COL_REPLY_COUNT = 24;

        // Added in DB v5
        int COL_SLA_PLAN_TITLE = 26;
        int COL_LAST_REPLIER = 27;
    }

    /**
     * keyid is the autoincrement key used to break sort ties, while requestid and ticketid pair
     * one list request with one ticket.
     */
    public interface TicketKeyTable {
        String KEY_ID = "keyid";
        String KEY_REQUEST_ID = "requestid";
        String KEY_TICKET_ID = "ticketid";
    }

    public interface PostTable {
        String KEY_TICKET_ID = "ticketid";
        String KEY_ID = "id";
        String KEY_CREATION_TIME = "creationtime";
        String KEY_FULL_NAME = "fullname";
        String KEY_CONTENTS = "contents";
        String KEY_HAS_ATTACHMENTS = "hasattachments";
    }

    public interface NoteTable {
        String KEY_TICKET_ID = "ticketid";
        String KEY_ID = "id";
        String KEY_CREATION_TIME = "creationtime";
        String KEY_CREATOR = "creator";
        String KEY_COLOR = "color";
        String KEY_CONTENTS = "contents";
    }

    public interface BillingTable {
        String KEY_TICKET_ID = "ticketid";
        String KEY_TIME_WORKED = "timeworked";
        String KEY_TIME_BILLABLE = "timebillable";
        String KEY_WORK_DATE = "workdate";
        String KEY_BILL_DATE = "billdate";
        String KEY_STAFF_NAME = "staffname";
        String KEY_NOTE = "note";
        String KEY_COLOR = "color";
    }

    public interface AttachmentTable {
        String KEY_TICKET_ID = "ticketid";
        String KEY_POST_ID = "postid";
        String KEY_ID = "id";
        String KEY_NAME = "name";
        String KEY_SIZE = "size";
        String KEY_TYPE = "type";
        String KEY_LOCAL_PATH = "localpath";
    }

    public interface SlaPlansTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
    }

    public interface StarredTable {
        String KEY_TICKET_ID = "ticketid";
    }

    /* Custom Field */

    public interface GroupTable {
        String KEY_ID = "id";
        String KEY_TITLE = "title";
    }

    public interface CustomFieldTable {
        String KEY_ID = "id";
        String KEY_TYPE = "type";
        String KEY_GROUP_ID = "groupid";
        String KEY_TITLE = "title";
        String KEY_HAS_OPTIONS = "hasoptions";
        String KEY_DISPLAY_ORDER = "displayorder";
        String KEY_DEFAULT = "def";
        String KEY_TICKET_ID = "ticketid";
    }

    public interface OptionTable {
        String KEY_ID = "id";
        String KEY_CUSTOM_FIELD_ID = "customfieldid";
        String KEY_TITLE = "title";
        String KEY_DEFAULT = "def";
        String KEY_SELECTED = "selected";
        String KEY_PARENT_ID = "parentid";
    }

    /**
     * There is no id key here. Rows are found by ticket and field, and deleteCustomFieldValues
     * removes them by ticket.
     */
    public interface ValueTable {
        String KEY_CUSTOM_FIELD_ID = "customfieldid";
        String KEY_TICKET_ID = "ticketid";
        String KEY_SELECTED_OPTION_ID = "selectedoptionid";
        String KEY_VALUE = "value";
    }

    public interface LinksTable {
        String KEY_TICKET_ID = "ticketid";
        String KEY_GROUP_ID = "groupid";
    }

}
