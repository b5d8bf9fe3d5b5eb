/*
 * Stand-in for the helpdesk that the app talks to: a small in-memory server answering the staff API
 * (POST <helpdesk url>staffapi/index.php?/<route>, form-encoded) the way UserAgent calls it and the
 * app's parsers (io/LoginHandler, DeskInfoHandler, TicketsHandler, TicketDataHandler,
 * AttachmentHandler) read it, plus GET api/v1/authentication/scheme.json (TheNewCyvenorChecker).
 * Its state is seeded from stubs/helpdesk/seed.xml and changed by the requests. Plain JDK, loopback only.
 *
 * Run by hand from the repository root:
 *   java stubs/helpdesk/src/helpdesk/HelpdeskServer.java --port 8080
 *     [--seed stubs/helpdesk/seed.xml] [--version 4.70.1] [--timeout 3600] [--new-instance]
 */
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class HelpdeskServer {

    public static final String DEFAULT_VERSION = "4.70.1";

    /** A staff member: signs in with userName and password and works in the listed departments. */
    public static class Staff {
        public int id, groupId;
        public String userName, password, fullName, email, mobile;
        public List<Integer> departments;
    }

    public static class Ticket {
        public int id, departmentId, statusId, priorityId, typeId, slaPlanId, flagType, userId,
                ownerStaffId, emailQueueId, creatorStaffId;
        public String displayId = "", fullName = "", email = "", userOrganization = "",
                userGroup = "", subject = "", tags = "", phoneNumber = "", creationType = "default",
                creatorType = "user";
        public long creationTime, lastActivity, replyDue, resolutionDue;
        public boolean escalated, sendAutoresponder;
        public List<String> cc = new ArrayList<String>();
        public List<Post> posts = new ArrayList<Post>();
        public List<Note> notes = new ArrayList<Note>();
        public List<Billing> billings = new ArrayList<Billing>();
        /** Custom field groups, as the Retrieve/Data reply gives them (group elements). */
        public List<Element> customFieldGroups = new ArrayList<Element>();

        public Post lastPost() {
            return posts.isEmpty() ? null : posts.get(posts.size() - 1);
        }
    }

    /** A post; staffId 0 means the ticket's user wrote it. */
    public static class Post {
        public int id, staffId;
        public long creationTime;
        public String fullName, email, contents;
        public List<Attachment> attachments = new ArrayList<Attachment>();
    }

    /** A file of a post; md5 is as the app sent it ("" for seeded files). */
    public static class Attachment {
        public int id;
        public String fileName, fileType, md5;
        public byte[] data;
    }

    public static class Note {
        public int id, color, staffId;
        public long creationTime;
        public String type, contents, staffName;
    }

    public static class Billing {
        public int id, timeWorked, timeBillable, color, staffId;
        public long workDate, billDate;
        public String note, staffName;
    }

    /** A request the helpdesk refuses: status 0 with this message as the error. */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private static class Session {
        int staffId;
        long lastSeen; // System.currentTimeMillis() of its last request
    }

    // The desk's settings, as seed elements whose attributes are those of the GetInfo reply
    public final List<Element> departments = new ArrayList<Element>();
    public final List<Element> statuses = new ArrayList<Element>();
    public final List<Element> priorities = new ArrayList<Element>();
    public final List<Element> types = new ArrayList<Element>();
    /** Saved filters: ticketfilter elements holding their criterion elements. */
    public final List<Element> filters = new ArrayList<Element>();
    public final List<Element> emailQueues = new ArrayList<Element>();
    public final List<Element> staffGroups = new ArrayList<Element>();
    public final List<Element> slaPlans = new ArrayList<Element>();
    /** Top-level macros and macrocategory elements, nested. */
    public final List<Element> macros = new ArrayList<Element>();
    public final Map<Integer, Staff> staff = new LinkedHashMap<Integer, Staff>();
    public final Map<Integer, Ticket> tickets = new TreeMap<Integer, Ticket>();
    /** Requests answered so far, by route ("/Tickets/Retrieve", ..., "scheme.json"). */
    public final Map<String, Integer> requestCounts = new TreeMap<String, Integer>();
    public int deletedTickets;

    private static final List<String> ROUTES = Arrays.asList("/Core/Default/Login",
            "/Core/Default/GetInfo", "/Tickets/Retrieve", "/Tickets/Retrieve/Data",
            "/Tickets/Retrieve/Attachment", "/Tickets/Push/Index", "/Tickets/Retrieve/Search");
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private final long startTime = now();
    private final int port;
    private final int sessionTimeout;
    private volatile String version;
    private volatile boolean newInstance;
    private int nextTicketId = 1, nextPostId = 1, nextAttachmentId = 1, nextNoteId = 1,
            nextBillingId = 1, nextUserId = 1;
    private HttpServer http;

    /**
     * @param port loopback port, 0 for a free one
     * @param version the helpdesk version that a login reports; null or "" leaves it out
     * @param sessionTimeoutSeconds idle seconds after which a session ends; 0 or less: never
     * @param answersAsNewInstance whether the scheme endpoint answers as a New Cyvenor instance
     * @param seed the seed data (stubs/helpdesk/seed.xml)
     */
    public HelpdeskServer(int port, String version, int sessionTimeoutSeconds,
            boolean answersAsNewInstance, InputStream seed) throws Exception {
        this.port = port;
        this.version = version;
        this.sessionTimeout = sessionTimeoutSeconds;
        this.newInstance = answersAsNewInstance;
        try {
            load(parse(new InputSource(seed)));
        } finally {
            seed.close();
        }
    }

    public HelpdeskServer(int port, String version, int sessionTimeoutSeconds,
            boolean answersAsNewInstance, String seedPath) throws Exception {
        this(port, version, sessionTimeoutSeconds, answersAsNewInstance, new FileInputStream(seedPath));
    }

    public synchronized HelpdeskServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    /** Not synchronized: stopping waits for a request that may be waiting for this server's lock. */
    public void stop() {
        HttpServer running = http;
        http = null;
        if (running != null)
            running.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The helpdesk URL as the app is given it: http://127.0.0.1:PORT/ */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNewInstance(boolean answersAsNewInstance) {
        this.newInstance = answersAsNewInstance;
    }

    /** Ends every session, so the next request with one answers status -2. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized Ticket getTicket(int id) {
        return tickets.get(id);
    }

    public synchronized int requestCount(String route) {
        Integer count = requestCounts.get(route);
        return count == null ? 0 : count;
    }

    // ---- Seed data

    private void load(Element root) throws Refusal {
        List<String> names = Arrays.asList("departments", "ticketstatuses", "ticketpriorities",
                "tickettypes", "ticketfilters", "emailqueues", "staffgroups", "slaplans", "macros");
        List<List<Element>> lists = Arrays.asList(departments, statuses, priorities, types, filters,
                emailQueues, staffGroups, slaPlans, macros);
        for (Element section : children(root, null))
            for (Element e : children(section, null)) {
                if (names.contains(section.getTagName())) {
                    lists.get(names.indexOf(section.getTagName())).add(e);
                } else if (e.getTagName().equals("staff")) {
                    Staff s = new Staff();
                    s.id = num(e.getAttribute("id"));
                    s.groupId = num(e.getAttribute("staffgroupid"));
                    s.userName = e.getAttribute("username");
                    s.password = e.getAttribute("password");
                    s.fullName = e.getAttribute("fullname");
                    s.email = e.getAttribute("email");
                    s.mobile = e.getAttribute("mobile");
                    s.departments = ids(e.getAttribute("departments"));
                    staff.put(s.id, s);
                } else if (e.getTagName().equals("ticket")) {
                    loadTicket(e);
                } else {
                    throw new IllegalArgumentException("Unknown seed element " + e.getTagName());
                }
            }
    }

    private void loadTicket(Element e) throws Refusal {
        Ticket t = new Ticket();
        for (int i = 0; i < e.getAttributes().getLength(); i++)
            set(t, e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        t.lastActivity = t.creationTime;
        for (Element p : children(e, "post"))
            post(t, p, staff.get(num(p.getAttribute("staffid"))), true);
        for (Element n : children(e, "note"))
            note(t, n, staff.get(num(n.getAttribute("staffid"))));
        for (Element b : children(e, "billing"))
            billing(t, b, staff.get(num(b.getAttribute("staffid"))));
        for (Element c : children(e, "customfields"))
            t.customFieldGroups.addAll(children(c, "group"));
        tickets.put(t.id, t);
        nextTicketId = Math.max(nextTicketId, t.id + 1);
        nextUserId = Math.max(nextUserId, t.userId + 1);
    }

    /** A time of the seed: Unix seconds, or seconds from the server's start when signed. */
    private long time(String value) {
        if (value.startsWith("+") || value.startsWith("-"))
            return startTime + Long.parseLong(value);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/xml; charset=UTF-8", body = null;
        try {
            if (path.equals("/api/v1/authentication/scheme.json")) {
                count("scheme.json");
                if (newInstance) {
                    type = "application/json";
                    body = "{\"resource\":\"scheme\",\"controller\":\"Base\"}";
                }
            } else if (path.equals("/staffapi/index.php")
                    && ROUTES.contains(exchange.getRequestURI().getRawQuery())) {
                Map<String, String> params = form(exchange.getRequestBody());
                synchronized (this) {
                    body = answer(exchange.getRequestURI().getRawQuery(), params);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = reply(0, e.toString(), "");
        }
        byte[] bytes = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
            body.write(buf, 0, n);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private synchronized void count(String route) {
        requestCounts.put(route, requestCount(route) + 1);
    }

    /** The reply document of a staff API route. */
    private String answer(String route, Map<String, String> params) {
        count(route);
        try {
            if (route.equals("/Core/Default/Login"))
                return reply(1, null, login(params.get("username"), params.get("password")));
            Staff me = sessionStaff(params.get("sessionid"));
            if (me == null)
                return reply(-2, "Invalid session, please log in again", "");
            switch (route) {
                case "/Core/Default/GetInfo": return reply(1, null, deskInfo(me, params));
                case "/Tickets/Retrieve": return reply(1, null, retrieve(me, params));
                case "/Tickets/Retrieve/Data": return reply(1, null, ticketData(params));
                case "/Tickets/Retrieve/Attachment": return reply(1, null, attachmentData(params));
                case "/Tickets/Push/Index": return reply(1, null, push(me, params.get("payload")));
                default: return reply(1, null, search(me, params));
            }
        } catch (Refusal r) {
            return reply(0, r.getMessage(), "");
        }
    }

    private static String reply(int status, String error, String content) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cyvenor_staffapi>");
        el(sb, "status", status);
        if (error != null)
            el(sb, "error", error);
        return sb.append(content).append("</cyvenor_staffapi>").toString();
    }

    // ---- Sessions

    private String login(String userName, String password) throws Refusal {
        for (Staff s : staff.values())
            if (s.userName.equals(userName) && s.password.equals(password)) {
                String id = new BigInteger(128, random).toString(16);
                Session session = new Session();
                session.staffId = s.id;
                session.lastSeen = System.currentTimeMillis();
                sessions.put(id, session);
                StringBuilder sb = new StringBuilder();
                el(sb, "sessionid", id);
                el(sb, "sessiontimeout", sessionTimeout);
                el(sb, "staffid", s.id);
                if (version != null && !version.isEmpty())
                    el(sb, "version", version);
                return sb.toString();
            }
        throw new Refusal("Invalid username or password");
    }

    /** The staff member of a session that has not ended, else null. */
    private Staff sessionStaff(String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        long millis = System.currentTimeMillis();
        if (session != null && sessionTimeout > 0 && millis - session.lastSeen > sessionTimeout * 1000L)
            sessions.remove(sessionId);
        else if (session != null) {
            session.lastSeen = millis;
            return staff.get(session.staffId);
        }
        return null;
    }

    // ---- Desk info

    private String deskInfo(Staff me, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        int inbox = 0, mine = 0, unassigned = 0;
        for (Ticket t : tickets.values()) {
            mine += t.ownerStaffId == me.id ? 1 : 0;
            inbox += me.departments.contains(t.departmentId) ? 1 : 0;
            unassigned += me.departments.contains(t.departmentId) && t.ownerStaffId == 0 ? 1 : 0;
        }
        // "unassiged" is the attribute name DeskInfoHandler reads
        start(sb, "ticketsummary", "inbox", inbox, "mytickets", mine, "unassiged", unassigned,
                "trash", deletedTickets).append("</ticketsummary>");
        for (Element d : departments)
            for (Element s : statuses) {
                int departmentId = num(d.getAttribute("id")), statusId = num(s.getAttribute("id"));
                if (num(s.getAttribute("departmentid")) != 0 && num(s.getAttribute("departmentid")) != departmentId)
                    continue;
                int count = 0;
                boolean hasNew = false;
                for (Ticket t : tickets.values())
                    if (t.departmentId == departmentId && t.statusId == statusId) {
                        count++;
                        // new: the last word is the user's, so it awaits a staff reply
                        hasNew |= t.lastPost() != null && t.lastPost().staffId == 0;
                    }
                start(sb, "ticketcount", "departmentid", departmentId, "statusid", statusId,
                        "new", hasNew ? 1 : 0, "ticketcount", count).append("</ticketcount>");
            }
        for (Element d : departments) {
            Element department = (Element) d.cloneNode(true);
            department.setAttribute("assigned", me.departments.contains(num(d.getAttribute("id"))) ? "1" : "0");
            write(sb, department);
        }
        for (List<Element> list : Arrays.asList(statuses, priorities, types, emailQueues, staffGroups))
            for (Element e : list)
                write(sb, e);
        for (Element f : filters)
            start(sb, "ticketfilter", "id", f.getAttribute("id"), "title", f.getAttribute("title"))
                    .append("</ticketfilter>");
        for (Staff s : staff.values()) {
            String ids = s.departments.toString().replaceAll("[\\[\\] ]", "");
            start(sb, "staff", "id", s.id, "staffgroupid", s.groupId, "username", s.userName,
                    "fullname", s.fullName, "email", s.email, "mobile", s.mobile, "departments", ids)
                    .append("</staff>");
        }
        // Top-level macros and categories sit in category 0, the one MacroFragment opens first
        if ("1".equals(params.get("wantmacros"))) {
            start(sb, "macrocategory", "id", 0, "title", "");
            for (Element e : macros)
                write(sb, e);
            sb.append("</macrocategory>");
        }
        return sb.toString();
    }

    // ---- Tickets

    private String retrieve(Staff me, Map<String, String> params) throws Refusal {
        List<Integer> departmentIds = ids(params.get("departmentid")),
                statusIds = ids(params.get("statusid")), ownerIds = ids(params.get("ownerid")),
                ticketIds = ids(params.get("ticketid"));
        Element filter = null;
        for (Element f : filters)
            if (f.getAttribute("id").equals(params.get("filterid")))
                filter = f;
        if (params.containsKey("filterid") && filter == null)
            throw new Refusal("Invalid ticket filter: " + params.get("filterid"));
        // Without departments or tickets asked for: the staff member's own departments
        if (departmentIds == null && ticketIds == null)
            departmentIds = me.departments;
        List<Ticket> found = new ArrayList<Ticket>();
        for (Ticket t : tickets.values())
            if ((departmentIds == null || departmentIds.contains(t.departmentId))
                    && (statusIds == null || statusIds.contains(t.statusId))
                    && (ownerIds == null || ownerIds.contains(t.ownerStaffId))
                    && (ticketIds == null || ticketIds.contains(t.id))
                    && (filter == null || matches(filter, t)))
                found.add(t);
        found.sort(order(params.get("sortby"), params.get("sortorder")));
        StringBuilder sb = new StringBuilder("<tickets>");
        for (Ticket t : page(found, params))
            writeTicket(sb, t);
        return sb.append("</tickets>").toString();
    }

    private boolean matches(Element filter, Ticket t) throws Refusal {
        for (Element c : children(filter, "criterion")) {
            Object value = properties(t).get(c.getAttribute("field"));
            if (value == null)
                throw new Refusal("Invalid filter field: " + c.getAttribute("field"));
            if (ids(c.getAttribute("value")).contains(num(value.toString()))
                    == "isnot".equals(c.getAttribute("op")))
                return false;
        }
        return true;
    }

    /** The order of GetTicketsTask.SortBy and SortOrder; ties go by ticket id. */
    private Comparator<Ticket> order(final String sortBy, String sortOrder) throws Refusal {
        if (!Arrays.asList("priority", "ticketid", "creationdate", "due", "status", "lastactivity")
                .contains(sortBy))
            throw new Refusal("Invalid sort field: " + sortBy);
        Comparator<Ticket> order = Comparator.comparingLong(t -> {
            switch (sortBy) {
                case "priority": return num(attr(priorities, t.priorityId, "displayorder"));
                case "ticketid": return t.id;
                case "creationdate": return t.creationTime;
                case "due": return t.replyDue;
                case "status": return t.statusId;
                default: return t.lastActivity;
            }
        });
        return ("desc".equals(sortOrder) ? order.reversed() : order).thenComparingInt(t -> t.id);
    }

    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int start = Math.min(Math.max(num(params.get("start")), 0), list.size());
        int limit = num(params.get("limit"));
        return list.subList(start, limit > 0 ? Math.min(start + limit, list.size()) : list.size());
    }

    /** The ticket's properties as TicketsHandler reads them, by tag; saved filters use them too. */
    private Map<String, Object> properties(Ticket t) {
        boolean hasAttachments = false;
        for (Post p : t.posts)
            hasAttachments |= !p.attachments.isEmpty();
        Object[] properties = {"displayid", t.displayId, "departmentid", t.departmentId,
                "statusid", t.statusId, "priorityid", t.priorityId, "typeid", t.typeId,
                "slaplanid", t.slaPlanId, "slaplantitle", attr(slaPlans, t.slaPlanId, "title"),
                "flagtype", t.flagType, "userid", t.userId, "ownerstaffid", t.ownerStaffId,
                "fullname", t.fullName, "userorganization", t.userOrganization, "email", t.email,
                "subject", t.subject, "creationtime", t.creationTime, "lastactivity", t.lastActivity,
                "nextreplydue", t.replyDue, "resolutiondue", t.resolutionDue,
                "isescalated", t.escalated ? 1 : 0, "hasattachments", hasAttachments ? 1 : 0,
                "hasnotes", t.notes.isEmpty() ? 0 : 1, "hasbilling", t.billings.isEmpty() ? 0 : 1,
                "tags", t.tags, "replies", t.posts.size(),
                "lastreplier", t.lastPost() == null ? "" : t.lastPost().fullName};
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < properties.length; i += 2)
            map.put((String) properties[i], properties[i + 1]);
        return map;
    }

    private void writeTicket(StringBuilder sb, Ticket t) {
        start(sb, "ticket", "id", t.id);
        for (Map.Entry<String, Object> p : properties(t).entrySet())
            el(sb, p.getKey(), p.getValue());
        sb.append("</ticket>");
    }

    private Ticket ticket(String id) throws Refusal {
        Ticket t = tickets.get(num(id));
        if (t == null)
            throw new Refusal("Ticket not found: " + id);
        return t;
    }

    /** Posts newest first (oldest first with sortorder asc), paged; then notes, billing, custom fields. */
    private String ticketData(Map<String, String> params) throws Refusal {
        Ticket t = ticket(params.get("ticketid"));
        List<Post> posts = new ArrayList<Post>(t.posts);
        posts.sort(Comparator.comparingLong((Post p) -> p.creationTime).thenComparingInt(p -> p.id));
        if (!"asc".equals(params.get("sortorder")))
            Collections.reverse(posts);
        StringBuilder sb = new StringBuilder("<posts>");
        for (Post p : page(posts, params)) {
            start(sb, "post", "id", p.id);
            el(sb, "creationtime", p.creationTime);
            el(sb, "fullname", p.fullName);
            el(sb, "contents", p.contents);
            for (Attachment a : p.attachments)
                start(sb, "attachment", "id", a.id, "filename", a.fileName, "filesize",
                        a.data.length, "filetype", a.fileType).append("</attachment>");
            sb.append("</post>");
        }
        sb.append("</posts>");
        if (Arrays.asList("true", "1").contains(params.get("wantpostsonly")))
            return sb.toString();
        sb.append("<notes>");
        for (Note n : t.notes)
            text(start(sb, "note", "id", n.id, "type", n.type, "notecolor", n.color, "creationdate",
                    n.creationTime, "creatorstaffname", n.staffName), n.contents).append("</note>");
        sb.append("</notes><billings>");
        for (Billing b : t.billings)
            text(start(sb, "billing", "id", b.id, "timeworked", b.timeWorked, "timebillable",
                    b.timeBillable, "workdate", b.workDate, "billdate", b.billDate,
                    "workerstaffname", b.staffName, "notecolor", b.color), b.note).append("</billing>");
        sb.append("</billings><customfields>");
        for (Element group : t.customFieldGroups)
            write(sb, group);
        return sb.append("</customfields>").toString();
    }

    private String attachmentData(Map<String, String> params) throws Refusal {
        for (Post p : ticket(params.get("ticketid")).posts)
            for (Attachment a : p.attachments)
                if (String.valueOf(a.id).equals(params.get("attachmentid")))
                    return start(new StringBuilder(), "attachment", "id", a.id, "filename",
                            a.fileName, "filesize", a.data.length, "filetype", a.fileType)
                            .append(Base64.getEncoder().encodeToString(a.data))
                            .append("</attachment>").toString();
        throw new Refusal("Attachment not found: " + params.get("attachmentid"));
    }

    /** Tickets whose flagged fields (sent as 1) contain the query, most recent activity first. */
    private String search(Staff me, Map<String, String> params) throws Refusal {
        String query = params.containsKey("query") ? params.get("query").trim().toLowerCase() : "";
        if (query.isEmpty())
            throw new Refusal("Nothing to search for");
        List<Ticket> found = new ArrayList<Ticket>();
        for (Ticket t : tickets.values()) {
            // flag, then the texts it searches
            List<Object> fields = new ArrayList<Object>(Arrays.asList("ticketid", t.displayId,
                    "ticketid", t.id, "subject", t.subject, "fullname", t.fullName, "user", t.fullName,
                    "email", t.email, "user", t.email, "usergroup", t.userGroup,
                    "userorganization", t.userOrganization, "tags", t.tags));
            for (Post p : t.posts)
                fields.addAll(Arrays.asList("contents", p.contents, "author", p.fullName));
            for (Note n : t.notes)
                fields.addAll(Arrays.asList("notes", n.contents));
            for (int i = 0; i < fields.size(); i += 2)
                if ("1".equals(params.get(fields.get(i))) && me.departments.contains(t.departmentId)
                        && fields.get(i + 1).toString().toLowerCase().contains(query)) {
                    found.add(t);
                    break;
                }
        }
        found.sort(order("lastactivity", "desc"));
        StringBuilder sb = new StringBuilder("<tickets>");
        for (Ticket t : page(found, params))
            writeTicket(sb, t);
        return sb.append("</tickets>").toString();
    }

    // ---- Push: the create, modify and delete elements that PushDataTask writes, applied in order

    private String push(Staff me, String payload) throws Refusal {
        Element root;
        try {
            root = parse(new InputSource(new StringReader(payload == null ? "" : payload)));
        } catch (Exception e) {
            throw new Refusal("Invalid payload: " + e.getMessage());
        }
        StringBuilder sb = new StringBuilder("<tickets>");
        for (Element action : children(root, null)) {
            if (action.getTagName().equals("create")) {
                writeTicket(sb, create(action));
            } else if (action.getTagName().equals("modify")) {
                Ticket t = ticket(action.getAttribute("ticketid"));
                for (Element c : children(action, null)) {
                    if (c.getTagName().equals("reply"))
                        post(t, c, me, false);
                    else if (c.getTagName().equals("note"))
                        note(t, c, me);
                    else if (c.getTagName().equals("billing"))
                        billing(t, c, me);
                    else
                        set(t, c.getTagName(), c.getTextContent());
                }
                t.lastActivity = now();
                writeTicket(sb, t);
            } else if (action.getTagName().equals("delete")) {
                tickets.remove(ticket(action.getAttribute("ticketid")).id);
                deletedTickets++;
            } else {
                throw new Refusal("Unknown action: " + action.getTagName());
            }
        }
        return sb.append("</tickets>").toString();
    }

    private Ticket create(Element e) throws Refusal {
        Ticket t = new Ticket();
        for (Element c : children(e, null))
            if (!c.getTagName().equals("reply"))
                set(t, c.getTagName(), c.getTextContent());
        if (t.subject.isEmpty())
            throw new Refusal("A ticket needs a subject");
        if (!t.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Refusal("Invalid email address: " + t.email);
        if (t.departmentId == 0 || t.statusId == 0 || t.priorityId == 0)
            throw new Refusal("A ticket needs a department, status and priority");
        Staff creator = t.creatorType.equals("staff") ? staff.get(t.creatorStaffId) : null;
        if (t.creatorType.equals("staff") && creator == null)
            throw new Refusal("Unknown creator staff: " + t.creatorStaffId);
        if (!t.creatorType.equals("staff") && !t.creatorType.equals("user"))
            throw new Refusal("Invalid creator: " + t.creatorType);
        // The user is known by the address
        for (Ticket other : tickets.values())
            if (other.email.equalsIgnoreCase(t.email)) {
                t.userId = other.userId;
                t.userOrganization = other.userOrganization;
                t.userGroup = other.userGroup;
            }
        t.creationTime = t.lastActivity = now();
        String title = attr(departments, t.departmentId, "title") + "XXX";
        t.displayId = String.format("%.3S-%04d", title, nextTicketId);
        // Without a reply element the create element holds no contents, which post() refuses
        post(t, children(e, "reply").isEmpty() ? e : children(e, "reply").get(0), creator, false);
        t.userId = t.userId == 0 ? nextUserId++ : t.userId;
        t.id = nextTicketId++;
        tickets.put(t.id, t);
        return t;
    }

    /**
     * Sets a ticket property by its name in the seed or in a create or modify element. An id below
     * 0 (a macro's "no change") leaves the property as it is.
     */
    private void set(Ticket t, String name, String v) throws Refusal {
        int n = num(v);
        if (n < 0 && name.endsWith("id"))
            return;
        switch (name) {
            case "id": t.id = n; break;
            case "displayid": t.displayId = v; break;
            case "departmentid": t.departmentId = checked(has(departments, n), name, n); break;
            case "statusid":
            case "ticketstatusid": t.statusId = checked(has(statuses, n), name, n); break;
            case "priorityid":
            case "ticketpriorityid": t.priorityId = checked(has(priorities, n), name, n); break;
            case "typeid":
            case "tickettypeid": t.typeId = checked(n == 0 || has(types, n), name, n); break;
            case "ownerstaffid": t.ownerStaffId = checked(n == 0 || staff.containsKey(n), name, n); break;
            case "emailqueueid": t.emailQueueId = checked(n == 0 || has(emailQueues, n), name, n); break;
            case "slaplanid": t.slaPlanId = checked(n == 0 || has(slaPlans, n), name, n); break;
            case "flagtype": t.flagType = n; break;
            case "userid": t.userId = n; break;
            case "fullname": t.fullName = v; break;
            case "email": t.email = v.trim(); break;
            case "userorganization": t.userOrganization = v; break;
            case "usergroup": t.userGroup = v; break;
            case "subject": t.subject = v.trim(); break;
            case "tags": t.tags = v; break;
            case "phonenumber": t.phoneNumber = v; break;
            case "ccto": t.cc.add(v); break;
            case "type": t.creationType = v; break;
            case "creator": t.creatorType = v; break;
            case "staffid": t.creatorStaffId = n; break;
            case "sendautoresponder": t.sendAutoresponder = n == 1; break;
            case "isescalated": t.escalated = n == 1; break;
            case "creationtime": t.creationTime = time(v); break;
            case "nextreplydue": t.replyDue = time(v); break;
            case "resolutiondue": t.resolutionDue = time(v); break;
            default: throw new Refusal("Unknown ticket property: " + name);
        }
    }

    private static int checked(boolean valid, String name, int id) throws Refusal {
        if (!valid)
            throw new Refusal("Invalid " + name + ": " + id);
        return id;
    }

    /**
     * Adds a post with its attachments to the ticket: a seed post element (attachment text is the
     * file), or a push's reply element (attachment text is Base64). A null author is the user.
     */
    private Post post(Ticket t, Element e, Staff author, boolean seed) throws Refusal {
        Post p = new Post();
        p.contents = child(e, "contents").trim();
        if (p.contents.isEmpty())
            throw new Refusal("A post needs contents");
        p.id = seed ? num(e.getAttribute("id")) : nextPostId;
        nextPostId = Math.max(nextPostId, p.id + 1);
        p.creationTime = seed ? time(e.getAttribute("creationtime")) : now();
        p.staffId = author == null ? 0 : author.id;
        p.fullName = author == null ? t.fullName : author.fullName;
        p.email = author == null ? t.email : author.email;
        for (Element a : children(e, "attachment")) {
            Attachment file = new Attachment();
            file.id = seed ? num(a.getAttribute("id")) : nextAttachmentId;
            nextAttachmentId = Math.max(nextAttachmentId, file.id + 1);
            file.fileName = a.getAttribute("filename");
            file.md5 = a.getAttribute("md5");
            String type = URLConnection.guessContentTypeFromName(file.fileName);
            file.fileType = type == null ? "application/octet-stream" : type;
            try {
                file.data = seed ? a.getTextContent().getBytes(StandardCharsets.UTF_8)
                        : Base64.getMimeDecoder().decode(a.getTextContent().trim());
            } catch (IllegalArgumentException x) {
                throw new Refusal("Attachment " + file.fileName + " is not Base64");
            }
            p.attachments.add(file);
        }
        t.posts.add(p);
        t.lastActivity = Math.max(t.lastActivity, p.creationTime);
        return p;
    }

    private void note(Ticket t, Element e, Staff author) {
        Note n = new Note();
        n.id = e.hasAttribute("id") ? num(e.getAttribute("id")) : nextNoteId;
        nextNoteId = Math.max(nextNoteId, n.id + 1);
        n.creationTime = e.hasAttribute("creationdate") ? time(e.getAttribute("creationdate")) : now();
        n.type = e.getAttribute("type");
        n.color = num(e.getAttribute("notecolor"));
        n.contents = e.getTextContent().trim();
        n.staffId = author == null ? 0 : author.id;
        n.staffName = author == null ? "" : author.fullName;
        t.notes.add(n);
    }

    private void billing(Ticket t, Element e, Staff author) {
        Billing b = new Billing();
        b.id = e.hasAttribute("id") ? num(e.getAttribute("id")) : nextBillingId;
        nextBillingId = Math.max(nextBillingId, b.id + 1);
        b.timeWorked = num(e.getAttribute("timeworked"));
        b.timeBillable = num(e.getAttribute("timebillable"));
        b.workDate = time(e.getAttribute("workdate"));
        b.billDate = time(e.getAttribute("billdate"));
        b.color = num(e.getAttribute("notecolor"));
        b.note = e.getTextContent().trim();
        b.staffId = author == null ? 0 : author.id;
        b.staffName = author == null ? "" : author.fullName;
        t.billings.add(b);
    }

    // ---- Helpers

    private static Element parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(source).getDocumentElement();
    }

    /** An attribute of the element with the id; "" when there is none. */
    private static String attr(List<Element> list, int id, String name) {
        for (Element e : list)
            if (num(e.getAttribute("id")) == id)
                return e.getAttribute(name);
        return "";
    }

    private static boolean has(List<Element> list, int id) {
        return !attr(list, id, "id").isEmpty();
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The ids of a comma list; null for null. */
    private static List<Integer> ids(String list) {
        if (list == null)
            return null;
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : list.split(","))
            if (!s.trim().isEmpty())
                ids.add(num(s));
        return ids;
    }

    /** Child elements, all or those with the tag. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
                list.add((Element) n);
        return list;
    }

    /** The text of the first child element with the tag, "" when there is none. */
    private static String child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? "" : list.get(0).getTextContent();
    }

    /** Escaped text; line breaks and tabs as character references, so attributes keep them. */
    private static StringBuilder text(StringBuilder sb, Object value) {
        return sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;")
                .replace("\r", "&#13;").replace("\t", "&#9;"));
    }

    /** An element holding only text. */
    private static void el(StringBuilder sb, String tag, Object value) {
        text(sb.append('<').append(tag).append('>'), value == null ? "" : value)
                .append("</").append(tag).append('>');
    }

    /** A start tag with name, value, name, value, ... attributes. */
    private static StringBuilder start(StringBuilder sb, String tag, Object... attrs) {
        sb.append('<').append(tag);
        for (int i = 0; i < attrs.length; i += 2)
            text(sb.append(' ').append(attrs[i]).append("=\""), attrs[i + 1] == null ? "" : attrs[i + 1])
                    .append('"');
        return sb.append('>');
    }

    /** A seed element as it is, without the whitespace that only indents it. */
    private static void write(StringBuilder sb, Element e) {
        List<Object> attrs = new ArrayList<Object>();
        for (int i = 0; i < e.getAttributes().getLength(); i++)
            attrs.addAll(Arrays.asList(e.getAttributes().item(i).getNodeName(),
                    e.getAttributes().item(i).getNodeValue()));
        start(sb, e.getTagName(), attrs.toArray());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                write(sb, (Element) n);
            else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty())
                text(sb, n.getNodeValue());
        }
        sb.append("</").append(e.getTagName()).append('>');
    }

    public static void main(String[] args) throws Exception {
        int port = 8080, timeout = 3600;
        String seed = "stubs/helpdesk/seed.xml", version = DEFAULT_VERSION;
        boolean newInstance = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--seed": seed = args[++i]; break;
                case "--version": version = args[++i]; break;
                case "--timeout": timeout = Integer.parseInt(args[++i]); break;
                case "--new-instance": newInstance = true; break;
                default:
                    System.err.println("usage: HelpdeskServer [--port N] [--seed FILE] [--version X]"
                            + " [--timeout SECONDS] [--new-instance]");
                    System.exit(2);
            }
        }
        HelpdeskServer server = new HelpdeskServer(port, version, timeout, newInstance, seed).start();
        System.out.println("Helpdesk stand-in at " + server.getUrl() + " (version " + version
                + ", session timeout " + timeout + " s" + (newInstance ? ", answers as New Cyvenor" : "")
                + ")");
    }
}
