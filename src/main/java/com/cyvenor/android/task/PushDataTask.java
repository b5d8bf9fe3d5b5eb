/*
 * Turns a list of queued create, modify and delete actions into one XML payload and sends it to
 * the update endpoint, parsing the reply with a TicketsHandler that has no request id. generateXml
 * runs in beforeRequest and stores the payload in mXmlPayload, which doWebRequest then sends. Any
 * error while building the payload becomes a WebTaskException carrying the original message.
 * Attachments are copied to temporary files, Base64-encoded and sent with an MD5 attribute. The
 * listener is told before the push, and afterwards it receives the result code and mResult.
 */
package com.cyvenor.android.task;

import android.net.Uri;
import android.util.Xml;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.TicketsHandler;
import com.cyvenor.android.io.XmlHandler;
import com.cyvenor.android.types.NewTicketPost;
import com.cyvenor.android.types.PushAction;
import com.cyvenor.android.types.PushActionCreate;
import com.cyvenor.android.types.PushActionDelete;
import com.cyvenor.android.types.PushActionModify;
import net.iharder.Base64;
import com.cyvenor.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes all queued actions into one cyvenor_staffapi XML document and sends them in a single
 * update request. The response is parsed by a TicketsHandler with no request id.
 */
public class PushDataTask extends WebTask {
    /**
     * Processed in list order, and each entry's type code selects its XML form.
     */
    private ArrayList<PushAction> mActions;
    private String mXmlPayload;

    private Database mDatabase;
    private Listener mListener;

    public interface Listener {
        public void onBeforePush();
        public void onAfterPush(int result, String message);
    }

    /**
     * Element names written into the payload; each action becomes a create, modify or delete child
     * of the cyvenor_staffapi root.
     */
    private interface Tags {
        public final static String CREATE = "create";
        public final static String MODIFY = "modify";
        public final static String DELETE = "delete";
        public final static String NOTE = "note";
        public final static String BILLING = "billing";
        public final static String ROOT = "cyvenor_staffapi";
        public final static String USER_ID = "userid";
        public final static String SUBJECT = "subject";
        public final static String FULL_NAME = "fullname";
        public final static String EMAIL = "email";
        public final static String PHONE_NUMBER = "phonenumber";
        public final static String CC = "ccto";
        public final static String STATUS_ID = "ticketstatusid";
        public final static String PRIORITY_ID = "ticketpriorityid";
        public final static String DEPARTMENT_ID = "departmentid";
        public final static String TYPE_ID = "tickettypeid";
        public final static String OWNER_ID = "ownerstaffid";
        public final static String TAGS = "tags";
        public final static String TYPE = "type";
        public final static String ATTACHMENT = "attachment";
        public final static String REPLY = "reply";
        public final static String CONTENTS = "contents";
        public final static String EMAIL_QUEUE_ID = "emailqueueid";
        public final static String FLAG_TYPE = "flagtype";
        public final static String AUTORESPONDER = "sendautoresponder";
        public final static String CREATOR = "creator";
        public final static String STAFF_ID = "staffid";
    }

    /**
     * Attribute names; the note color name is used on both note and billing elements.
     */
    private interface Attrs {
        public final static String MOBILE_ID = "staffapiid";
        public final static String FILE_NAME = "filename";
        public final static String TICKET_ID = "ticketid";
        public final static String TYPE = "type";
        public final static String NOTE_COLOR = "notecolor";
        public final static String MD5 = "md5";
        public final static String TIME_WORKED = "timeworked";
        public final static String TIME_BILLABLE = "timebillable";
        public final static String WORK_DATE = "workdate";
        public final static String BILL_DATE = "billdate";
    }

    /**
     * Shared by both public constructors, which differ only in how mActions is filled.
     */
    private PushDataTask(Database db, Listener listener) {
        mDatabase = db;
        mListener = listener;
    }

    public PushDataTask(Database db, Listener listener, ArrayList<PushAction> actions) {
        this(db, listener);
        mActions = actions;
    }

    /**
     * Wraps a single action in a one-element list, so generateXml treats both forms alike.
     */
    public PushDataTask(Database db, Listener listener, PushAction action) {
        this(db, listener);
        mActions = new ArrayList<PushAction>();
        mActions.add(action);
    }

    @Override
    protected XmlPullParser doWebRequest(UserAgent ua)
            throws UserAgent.UserAgentException {
        return ua.doUpdateTickets(mXmlPayload);
    }

    @Override
    protected XmlHandler getHandler() {
        return new TicketsHandler(mDatabase, null);
    }

    @Override
    protected void beforeRequest() throws WebTaskException {
        try {
            // Catches any exception, including I/O errors from reading attachments, and rethrows
            // it as a WebTaskException holding only its message.
            generateXml();
        } catch (Exception e) {
            throw new WebTaskException(e.getMessage());
        }
    }

    @Override
    protected void prePerform() {
        mListener.onBeforePush();
    }

    @Override
    protected void handleResult(int result) {
        mListener.onAfterPush(result, mResult);
    }

    private void generateXml() throws IllegalArgumentException,
            IllegalStateException, IOException {
        StringWriter output = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();

        xml.setOutput(output);
        // The null standalone argument leaves that declaration attribute out. The root element
        // wraps every action in list order.
        xml.startDocument("UTF-8", null);
        xml.startTag(null, Tags.ROOT);

        // Each action is cast to the subclass matching its type code; a type outside these three
        // adds nothing to the payload.
        for (PushAction action : mActions)
            switch (action.getType()) {
                case PushAction.TYPE_CREATE:
                    appendCreateXml((PushActionCreate) action, xml);
                    break;
                case PushAction.TYPE_MODIFY:
                    appendModifyXml((PushActionModify) action, xml);
                    break;
                case PushAction.TYPE_DELETE:
                    appendDeleteXml((PushActionDelete) action, xml);
                    break;
            }

        xml.endTag(null, Tags.ROOT);
        xml.endDocument();

        // The whole payload, including all Base64 attachment data, is held as one string in
        // memory.
        mXmlPayload = output.toString();
    }

    private void appendCreateXml(PushActionCreate action, XmlSerializer xml)
            throws IllegalArgumentException, IllegalStateException, IOException{
        xml.startTag(null, Tags.CREATE)
            .attribute(null, Attrs.MOBILE_ID,
                    String.valueOf(action.mobileId));
        appendTag(xml, Tags.SUBJECT, action.subject);
        appendTag(xml, Tags.FULL_NAME, action.fullName);
        appendTag(xml, Tags.EMAIL, action.email);
        // The phone number is sent only for the phone creation type.
        if (action.creationType.equals(PushActionCreate.CREATION_TYPE_PHONE))
            appendTag(xml, Tags.PHONE_NUMBER, action.phoneNumber);
        // Each CC address becomes its own ccto element, and a null list sends none.
        if (action.cc != null)
            for (String cc : action.cc)
                appendTag(xml, Tags.CC, cc);
        appendTag(xml, Tags.DEPARTMENT_ID,   action.departmentId);
        appendTag(xml, Tags.STATUS_ID,   action.statusId);
        appendTag(xml, Tags.PRIORITY_ID, action.priorityId);
        appendTag(xml, Tags.TYPE_ID,     action.typeId);
        appendTag(xml, Tags.OWNER_ID,    action.ownerId);
        appendTag(xml, Tags.EMAIL_QUEUE_ID, action.emailQueueId);
        appendTag(xml, Tags.FLAG_TYPE,   action.flagType);
        appendTag(xml, Tags.TAGS,   action.tags);
        appendTag(xml, Tags.TYPE, action.creationType);
        appendTag(xml, Tags.CREATOR, action.creatorType);
        // The staff id is added only when the creator type is staff.
        if (action.creatorType.equals(PushActionCreate.CREATOR_TYPE_STAFF))
            appendTag(xml, Tags.STAFF_ID, action.creatorId);
        // Booleans go through the boolean overload and are written as 1 or 0.
        appendTag(xml, Tags.AUTORESPONDER, action.sendAutoresponder);
        appendReplyXml(xml, action.reply);
        xml.endTag(null, Tags.CREATE);
    }

    private void appendModifyXml(PushActionModify action, XmlSerializer xml)
            throws IllegalArgumentException, IllegalStateException, IOException{
        // A modify names its ticket in the ticketid attribute, and every change below is written
        // as its child.
        xml.startTag(null, Tags.MODIFY)
            .attribute(null, Attrs.TICKET_ID,
                String.valueOf(action.ticketId));

        // updateStatus and updateOwner add status or owner on their own, independently of this
        // block.
        if (action.updateProperties) {
            appendTag(xml, Tags.DEPARTMENT_ID,   action.departmentId);
            appendTag(xml, Tags.STATUS_ID,   action.statusId);
            appendTag(xml, Tags.PRIORITY_ID, action.priorityId);
            appendTag(xml, Tags.TYPE_ID,     action.typeId);
            appendTag(xml, Tags.OWNER_ID,    action.ownerId);
            appendTag(xml, Tags.FLAG_TYPE,   action.flagType);
            appendTag(xml, Tags.TAGS,   action.tags);
        }

        if (action.updateStatus) appendTag(xml, Tags.STATUS_ID, action.statusId);

        if (action.updateOwner) appendTag(xml, Tags.OWNER_ID, action.ownerId);

        // Reply, note and billing are optional, and each is written only when present.
        if (action.reply != null) appendReplyXml(xml, action.reply);

        // A note sends its type and color as attributes and its contents as text.
        if (action.note != null)
            xml.startTag(null, Tags.NOTE)
                .attribute(null, Attrs.TYPE, action.note.type)
                .attribute(null, Attrs.NOTE_COLOR,
                        String.valueOf(action.note.color))
                .text(action.note.contents)
                .endTag(null, Tags.NOTE);

        if (action.billing != null){
            // Billing times, dates and color are sent as attributes, and the billing note as the
            // element text.
            xml.startTag(null, Tags.BILLING)
                .attribute(null, Attrs.TIME_WORKED,
                    String.valueOf(action.billing.timeWorked))
                .attribute(null, Attrs.TIME_BILLABLE,
                    String.valueOf(action.billing.timeBillable))
                .attribute(null, Attrs.WORK_DATE,
                    String.valueOf(action.billing.workDate))
                .attribute(null, Attrs.BILL_DATE,
                    String.valueOf(action.billing.billDate))
                .attribute(null, Attrs.NOTE_COLOR,
                    String.valueOf(action.billing.color))
                .text(action.billing.note)
                .endTag(null, Tags.BILLING);
        }

        xml.endTag(null, Tags.MODIFY);
    }

    private void appendDeleteXml(PushActionDelete action, XmlSerializer xml)
            throws IllegalArgumentException, IllegalStateException, IOException{
        // A delete carries only the ticket id and has no body.
        xml.startTag(null, Tags.DELETE)
            .attribute(null, Attrs.TICKET_ID,
                String.valueOf(action.ticketId))
            .endTag(null, Tags.DELETE);
    }

    private void appendTag(XmlSerializer xml, String tag, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // A null value writes no element at all, so unset optional string fields are left out of
        // the payload.
        if (value != null)
            xml.startTag(null, tag).text(value).endTag(null, tag);
    }

    private void appendTag(XmlSerializer xml, String tag, int value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Ints are always written, as decimal text, since the value can never be null.
        appendTag(xml, tag, String.valueOf(value));
    }

    private void appendTag(XmlSerializer xml, String tag, boolean value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // true becomes "1" and false becomes "0".
        appendTag(xml, tag, (value) ? "1" : "0");
    }

    private void appendReplyXml(XmlSerializer xml, NewTicketPost reply)
            throws IllegalArgumentException, IllegalStateException, IOException{

        xml.startTag(null, Tags.REPLY);

        appendTag(xml, Tags.CONTENTS, reply.contents);

        // A null attachment list leaves the reply with its contents only.
        if (reply.attachments != null) {
            System.gc();
            // For each attachment, the URI content is copied to a temporary file, read back whole
            // as Base64, hashed and written. The filename and md5 attributes must be added before
            // xml.text, because the serializer cannot accept attributes once element content has
            // started. The temporary file is deleted after the element is closed.
            for (Uri uri : reply.attachments) {
                // Get the file name
                String displayName = FileUtils.getUriInfo(uri).displayName;

                // Save the file to the temporary dir
                // and get its temporary path
                String path = FileUtils.saveTempFile(uri);

                // Base64 --------------->
                // Encode the temporary file to Base64
                String base64Data = Base64.encodeFromFile(path);

                // Package our file as an xml element
                xml.startTag(null, Tags.ATTACHMENT)
                        .attribute(null, Attrs.FILE_NAME, displayName);

                // MD5 --------------->
                try {
                    // We then compute the MD5 hash
                    String md5 = FileUtils.generateMd5(path);
                    // And add it as an attribute
                    xml.attribute(null, Attrs.MD5, md5);
                } catch (NoSuchAlgorithmException e) {
                    // If MD5 is unavailable, the md5 attribute is skipped and the attachment is
                    // still sent without it.
                    e.printStackTrace();
                }
                // <--------------

                // Write the encoded data as the content of our attachment element
                xml.text(base64Data);

                // Close the element
                xml.endTag(null, Tags.ATTACHMENT);

                // Remove the temporary file
                new File(path).delete();
            }
        }

        // The reply element is closed only after every attachment has been written inside it.
        xml.endTag(null, Tags.REPLY);
    }
}
