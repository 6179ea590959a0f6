package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The backend stand-in, not app code: an HTTP server on the loopback address (the JDK's
 * com.sun.net.httpserver) answering every path the app's Api posts to, {@code /ios/<method>}.
 * It parses each request's XML, checks the session that auth issued, and computes each reply from
 * its data file ({@code stubs/host/data/backend.xml}, or the file -Dbackend.data names) and from
 * the state the requests change: uploaded measurements and the corrections and alarms out-of-limit
 * values bring, hygiene results, transports, device locations, statuses and contents. A request
 * without a valid session gets HTTP 401. The start ({@link Screen}) runs it on a free port and
 * points the app's "ServerUrl" setting at it; {@link #main} runs it alone.
 */
public class Backend {

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    private static class Session {
        Element client;
        String user;
        long until;
    }

    private final HttpServer server;
    private final Element data;
    private long sessionSeconds;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, String>> measurements = new ArrayList<>();
    private final Map<String, String> alarmNotes = new HashMap<>();
    private final List<Map<String, String>> hygieneResults = new ArrayList<>();
    private final List<Map<String, String>> statusReports = new ArrayList<>();
    private final Map<String, Map<String, String>> transports = new LinkedHashMap<>();
    private final Map<String, String> locations = new HashMap<>();
    private final Map<String, List<Map<String, String>>> contents = new HashMap<>();

    private Backend(int port, File file) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        sessionSeconds = Long.parseLong(get(data, "SessionSeconds"));
        for (Element device : children(data, "Device")) {
            String id = get(device, "ID");
            locations.put(id, get(device, "Location"));
            contents.put(id, new ArrayList<Map<String, String>>());
            for (Element content : children(device, "Contents")) {
                contents.get(id).add(contentRow(content.getTextContent().trim(), "", ""));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    /** Starts the server on the port (0: a free one) with the data file. */
    public static Backend start(int port) throws Exception {
        return new Backend(port, new File(System.getProperty("backend.data", "stubs/host/data/backend.xml")));
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url() + " (Ctrl-C stops it)");
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How long sessions that auth issues from now on last. */
    public synchronized void sessionSeconds(long seconds) {
        sessionSeconds = seconds;
    }

    /** The methods requested so far, in order ("auth", "parameter", ...). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The uploaded measurement rows the server accepted (MP elements as name to text). */
    public synchronized List<Map<String, String>> measurements() {
        return new ArrayList<>(measurements);
    }

    /** The hygiene results the server accepted (MP elements as name to text). */
    public synchronized List<Map<String, String>> hygieneResults() {
        return new ArrayList<>(hygieneResults);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.startsWith("/ios/") ? path.substring(5) : path;
        requests.add(method);
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Session session = sessions.get(get(request, "SessionID").isEmpty() ? get(request, "Common/SessionID") : get(request, "SessionID"));
            if (method.equals("auth")) {
                reply = auth(request);
            } else if (session == null || session.until < System.currentTimeMillis()) {
                status = 401;
                reply = "<result><Description>Sitzung ungültig oder abgelaufen</Description></result>";
            } else {
                reply = reply(method, request, session);
                if (reply == null) {
                    status = 404;
                    reply = "<result><Description>Unbekannte Methode " + escape(method) + "</Description></result>";
                }
            }
        } catch (Exception e) {
            status = 400;
            reply = "<result><Description>" + escape(e.toString()) + "</Description></result>";
        }
        byte[] body = (HEADER + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Result 0 with SessionID and ValidUntil; 1 with a Description. A user's live session is renewed,
     * keeping its ID; an expired one is replaced by a session with a new ID.
     */
    private String auth(Element request) {
        String username = get(request, "Username");
        String password = get(request, "Password");
        for (Element client : children(data, "Client")) {
            for (Element user : children(client, "User")) {
                if ((get(client, "ID") + get(user, "Name")).equals(username)
                        && !password.isEmpty() && (password.equals(get(user, "Password")) || password.equals(get(user, "Pin")))) {
                    String id = null;
                    for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                        if (entry.getValue().user.equals(username)) {
                            id = entry.getKey();
                        }
                    }
                    if (id == null || sessions.get(id).until < System.currentTimeMillis()) {
                        sessions.remove(id);
                        id = UUID.randomUUID().toString();
                        sessions.put(id, new Session());
                    }
                    Session session = sessions.get(id);
                    session.client = client;
                    session.user = username;
                    session.until = System.currentTimeMillis() + sessionSeconds * 1000;
                    return "<Authentication>" + el("Result", "0") + el("SessionID", id)
                            + el("ValidUntil", time(new Date(session.until))) + "</Authentication>";
                }
            }
        }
        return "<Authentication>" + el("Result", "1")
                + el("Description", "Benutzername oder Passwort falsch") + "</Authentication>";
    }

    private String reply(String method, Element request, Session session) {
        switch (method) {
            case "logout":
                sessions.values().remove(session);
                return "<Logout>" + el("Result", "0") + "</Logout>";
            case "parameter": {
                StringBuilder sb = new StringBuilder("<Parameter><CheckPointSegment>");
                for (Element checkPoint : children(data, "CheckPoint")) {
                    sb.append(xml(checkPoint));
                }
                sb.append("</CheckPointSegment><CorrectiveActionSegment>");
                for (Element action : children(data, "CorrectiveAction")) {
                    sb.append(xml(action));
                }
                return sb.append("</CorrectiveActionSegment></Parameter>").toString();
            }
            case "measurement": {
                // Rows for a known measuring point are kept and confirmed by their TransID.
                StringBuilder sb = new StringBuilder("<UploadResult>");
                for (Element mp : children(child(request, "Data"), "MP")) {
                    if (mp(get(mp, "ID")) != null) {
                        measurements.add(row(mp));
                        System.out.println("[backend] measurement stored: " + row(mp));
                        sb.append("<MPResult>").append(el("ID", get(mp, "ID"))).append(el("TransID", get(mp, "TransID"))).append("</MPResult>");
                    }
                }
                return sb.append("</UploadResult>").toString();
            }
            case "getcorrectionlist": {
                // The measuring points whose last uploaded value is out of their limits.
                String cpId = get(request, "List/List/ID");
                Map<String, Map<String, String>> last = new LinkedHashMap<>();
                for (Map<String, String> row : measurements) {
                    last.remove(row.get("ID"));
                    last.put(row.get("ID"), row);
                }
                StringBuilder sb = new StringBuilder("<GetCorrectionListResult><Data>");
                for (Map<String, String> row : last.values()) {
                    Element mp = mp(row.get("ID"));
                    if (outOfLimits(mp, row.get("Value")) != null && inCheckPoint(mp, cpId)) {
                        sb.append("<Correction>").append(el("MeasurepointID", row.get("ID")))
                                .append(el("LastMeasurement", row.get("Value"))).append(el("LastActionTS", row.get("TSMeasurement")))
                                .append(el("Name", get(mp, "Name"))).append("</Correction>");
                    }
                }
                return sb.append("</Data></GetCorrectionListResult>").toString();
            }
            case "getalarmlist": {
                // Every out-of-limit upload is an alarm, AlarmType 0 below and 1 above the limits.
                String cpId = get(request, "List/ID");
                StringBuilder sb = new StringBuilder("<GetAlarmListResult><Data>");
                for (int i = 0; i < measurements.size(); i++) {
                    Map<String, String> row = measurements.get(i);
                    Element mp = mp(row.get("ID"));
                    String type = outOfLimits(mp, row.get("Value"));
                    if (type != null && inCheckPoint(mp, cpId)) {
                        String id = Integer.toString(i + 1);
                        sb.append("<Alarm>").append(el("ID", id)).append(el("MeasurepointID", row.get("ID")))
                                .append(el("AlarmType", type)).append(el("Value", row.get("Value")))
                                .append(el("AlarmTS", row.get("TSMeasurement")));
                        if (alarmNotes.containsKey(id)) {
                            sb.append(el("Note", alarmNotes.get(id)));
                        }
                        sb.append("</Alarm>");
                    }
                }
                return sb.append("</Data></GetAlarmListResult>").toString();
            }
            case "uploadalarmnote": {
                String id = get(request, "Alarm/ID");
                boolean known = id.matches("[0-9]+") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= measurements.size();
                if (known) {
                    alarmNotes.put(id, get(request, "Alarm/Note"));
                }
                return "<UploadAlarmNoteResult>" + status(known) + "</UploadAlarmNoteResult>";
            }
            case "hygieneupload": {
                // Data/MP*: ID (a hygiene item of a checkpoint with hygiene), TSMeasurement, Username, Value.
                boolean ok = true;
                List<Map<String, String>> rows = new ArrayList<>();
                for (Element mp : children(child(request, "Data"), "MP")) {
                    ok &= hygieneItem(get(mp, "ID"));
                    rows.add(row(mp));
                }
                if (ok) {
                    hygieneResults.addAll(rows);
                }
                return "<HygieneUploadResult><Result>" + el("Result", ok ? "0" : "1") + "</Result></HygieneUploadResult>";
            }
            case "transportdest": {
                // ReqType 0: all destinations; 1: the transports under way, CPID where each started.
                StringBuilder sb = new StringBuilder("<DestResult><List>");
                if (get(request, "ReqType").equals("0")) {
                    for (Element destination : children(data, "Destination")) {
                        sb.append(xml(destination));
                    }
                } else {
                    for (Map.Entry<String, Map<String, String>> transport : transports.entrySet()) {
                        Element destination = find(data, "Destination", transport.getValue().get("DestID"));
                        sb.append("<Destination>").append(el("ID", get(destination, "ID"))).append(el("CPID", transport.getKey()))
                                .append(el("Name", get(destination, "Name"))).append(el("TSAction", transport.getValue().get("TSAction")))
                                .append("</Destination>");
                    }
                }
                return sb.append("</List></DestResult>").toString();
            }
            case "transportmgmt": {
                // ReqType 0 starts a transport from CPID to DestID, 1 ends the one from CPID.
                String cpId = get(request, "CPID");
                Element checkPoint = checkPoint(cpId);
                boolean ok;
                if (get(request, "ReqType").equals("0")) {
                    ok = checkPoint != null && get(checkPoint, "CPCommon/TransportEnabled").equals("1")
                            && find(data, "Destination", get(request, "DestID")) != null;
                    if (ok) {
                        transports.put(cpId, row(request));
                    }
                } else {
                    ok = get(request, "ReqType").equals("1") && transports.remove(cpId) != null;
                }
                return "<MgmtResult><Result>" + el("Result", ok ? "0" : "1") + "</Result></MgmtResult>";
            }
            case "deviceactionpossible": {
                Element device = find(data, "Device", get(request, "Device/ID"));
                return "<DeviceActionPossibleResult><Result>"
                        + el("DeviceStatus", device != null && get(device, "Active").equals("1") ? "1" : "0")
                        + "</Result></DeviceActionPossibleResult>";
            }
            case "deviceinfo": {
                Element device = find(data, "Device", get(request, "Data/ID"));
                if (device == null) {
                    return "<DeviceInfoResult>" + status(false) + "</DeviceInfoResult>";
                }
                String id = get(device, "ID");
                return "<DeviceInfoResult><Result>" + el("Status", "0") + el("ID", id) + el("Name", get(device, "Name"))
                        + el("Active", get(device, "Active")) + el("Location", locations.get(id)) + contents(id)
                        + "</Result></DeviceInfoResult>";
            }
            case "devicefill": {
                // Content/Item*: ID (the device), Contents (a content's ID), Body.
                boolean ok = true;
                for (Element item : children(child(request, "Content"), "Item")) {
                    String device = get(item, "ID");
                    ok &= insert(device, get(item, "Contents"), get(item, "Body"), "");
                }
                return "<DeviceFillResult>" + status(ok) + "</DeviceFillResult>";
            }
            case "devicestatusreport": {
                boolean ok = true;
                for (Element report : children(child(request, "Data"), "Status")) {
                    ok &= find(data, "Device", get(report, "ID")) != null;
                    statusReports.add(row(report));
                }
                return "<DeviceStatusReportResult>" + status(ok) + "</DeviceStatusReportResult>";
            }
            case "relocation": {
                // Moves the device ID to the Location, a checkpoint or hierarchy node.
                String device = get(request, "Request/ID");
                String location = get(request, "Request/Location");
                boolean ok = locations.containsKey(device) && (checkPoint(location) != null || path(location) != null);
                if (ok) {
                    locations.put(device, location);
                }
                return "<RelocationResult><Result>" + el("Status", ok ? "0" : "1") + "</Result></RelocationResult>";
            }
            case "listcontents": {
                // Type 0 lists every content, another type the contents of that type.
                String type = get(request, "Request/Type");
                StringBuilder sb = new StringBuilder("<ListContentsResult><Result>");
                for (Element content : children(data, "Contents")) {
                    if (type.equals("0") || type.equals(get(content, "Type"))) {
                        sb.append(xml(content));
                    }
                }
                return sb.append("</Result></ListContentsResult>").toString();
            }
            case "checkcontents": {
                String device = get(request, "Request/ID");
                return "<CheckContentsResult><Result>" + el("Status", contents.containsKey(device) ? "0" : "1")
                        + contents(device) + "</Result></CheckContentsResult>";
            }
            case "insertcontents": {
                // Op 0 puts Contents into ID1 (before 1.4.2: ID) under the shutter ID2 (ShutterID);
                // Op 1 empties OriginID (ID); Op 2 moves Contents from OriginID to ID.
                String op = get(request, "Request/Op");
                boolean ok = false;
                if (op.equals("0")) {
                    String device = get(request, "Request/ID1").isEmpty() ? get(request, "Request/ID") : get(request, "Request/ID1");
                    String shutter = get(request, "Request/ID2").isEmpty() ? get(request, "Request/ShutterID") : get(request, "Request/ID2");
                    ok = insert(device, get(request, "Request/Contents"), get(request, "Request/Body"), shutter);
                } else if (op.equals("1")) {
                    String device = get(request, "Request/OriginID").isEmpty() ? get(request, "Request/ID") : get(request, "Request/OriginID");
                    ok = contents.containsKey(device);
                    if (ok) {
                        contents.get(device).clear();
                    }
                } else if (op.equals("2")) {
                    List<Map<String, String>> from = contents.get(get(request, "Request/OriginID"));
                    List<Map<String, String>> to = contents.get(get(request, "Request/ID"));
                    if (from != null && to != null) {
                        for (Map<String, String> content : new ArrayList<>(from)) {
                            if (content.get("ID").equals(get(request, "Request/Contents"))) {
                                from.remove(content);
                                to.add(content);
                                ok = true;
                            }
                        }
                    }
                }
                return "<InsertContent>" + status(ok) + "</InsertContent>";
            }
            case "processcontents": {
                // Op 2 empties the device ID.
                String device = get(request, "Request/ID");
                boolean ok = get(request, "Request/Op").equals("2") && contents.containsKey(device);
                if (ok) {
                    contents.get(device).clear();
                }
                return "<ProcessContent>" + status(ok) + "</ProcessContent>";
            }
            case "hierarchy": {
                // Op 9: the subtree under ID; Op 0: the nodes from the top down to ID.
                String op = get(request, "Request/Op");
                List<Element> path = path(get(request, "Request/ID"));
                if (path == null || !(op.equals("9") || op.equals("0"))) {
                    return "<HierarchyResult>" + status(false) + "</HierarchyResult>";
                }
                StringBuilder sb = new StringBuilder("<HierarchyResult><Result>").append(el("Status", "0"));
                if (op.equals("9")) {
                    sb.append("<Tree>").append(xml(path.get(path.size() - 1))).append("</Tree>");
                } else {
                    sb.append("<Path>");
                    for (Element node : path) {
                        sb.append("<Node>").append(el("ID", get(node, "ID"))).append(el("Type", get(node, "Type")))
                                .append(el("Name", get(node, "Name"))).append(el("QR", get(node, "QR"))).append("</Node>");
                    }
                    sb.append("</Path>");
                }
                return sb.append("</Result></HierarchyResult>").toString();
            }
            case "client":
                if (!get(request, "Request/Op").equals("0")) {
                    return "<ClientResult>" + status(false) + "</ClientResult>";
                }
                return "<ClientResult><Result>" + el("Status", "0") + el("ID", get(session.client, "ID"))
                        + el("Name", get(session.client, "Name")) + "</Result></ClientResult>";
            case "qrcode": {
                // Names what the code in Request/ID is: a checkpoint, a device or a hierarchy node.
                String id = get(request, "Request/ID");
                Element checkPoint = checkPoint(id);
                Element device = find(data, "Device", id);
                List<Element> path = path(id);
                String name = checkPoint != null ? get(checkPoint, "CPCommon/Name")
                        : device != null ? get(device, "Name") : path != null ? get(path.get(path.size() - 1), "Name") : null;
                if (name == null) {
                    return "<QRCodeResult>" + status(false) + "</QRCodeResult>";
                }
                String kind = checkPoint != null ? "CheckPoint" : device != null ? "Device" : "Node";
                return "<QRCodeResult><Result>" + el("Status", "0") + el("ID", id) + el("Kind", kind) + el("Name", name)
                        + "</Result></QRCodeResult>";
            }
            case "getcomponentlist":
                return list("GetComponentListResult", "Component");
            case "getfoodlist":
                return list("GetFoodListResult", "Food");
            case "listextref":
                return list("ListExtRefResult", "ExtRef");
            default:
                return null;
        }
    }

    private boolean insert(String device, String contentId, String body, String shutter) {
        Element content = find(data, "Contents", contentId);
        if (content == null || !contents.containsKey(device)) {
            return false;
        }
        contents.get(device).add(contentRow(contentId, body, shutter));
        return true;
    }

    private Map<String, String> contentRow(String contentId, String body, String shutter) {
        Map<String, String> row = row(find(data, "Contents", contentId));
        row.put("Body", body);
        row.put("ShutterID", shutter);
        return row;
    }

    private String contents(String device) {
        StringBuilder sb = new StringBuilder();
        if (contents.containsKey(device)) {
            for (Map<String, String> content : contents.get(device)) {
                sb.append("<Contents>");
                for (Map.Entry<String, String> field : content.entrySet()) {
                    sb.append(el(field.getKey(), field.getValue()));
                }
                sb.append("</Contents>");
            }
        }
        return sb.toString();
    }

    private String list(String root, String name) {
        StringBuilder sb = new StringBuilder("<" + root + "><Result>");
        for (Element item : children(data, name)) {
            sb.append(xml(item));
        }
        return sb.append("</Result></").append(root).append(">").toString();
    }

    /** "0" below the lower, "1" above the upper limit (where alerts are enabled), null inside. */
    private static String outOfLimits(Element mp, String value) {
        double number;
        try {
            number = Double.parseDouble(value.replace(',', '.'));
        } catch (RuntimeException e) {
            return null;
        }
        if (get(mp, "AlertLowEnabled").equals("1") && number < Double.parseDouble(get(mp, "LowerLimit"))) {
            return "0";
        }
        if (get(mp, "AlertUpEnabled").equals("1") && number > Double.parseDouble(get(mp, "UpperLimit"))) {
            return "1";
        }
        return null;
    }

    /** cpId "0" or empty stands for every checkpoint. */
    private static boolean inCheckPoint(Element mp, String cpId) {
        return cpId.isEmpty() || cpId.equals("0") || get((Element) mp.getParentNode().getParentNode(), "CPCommon/ID").equals(cpId);
    }

    private Element checkPoint(String id) {
        for (Element checkPoint : children(data, "CheckPoint")) {
            if (get(checkPoint, "CPCommon/ID").equals(id)) {
                return checkPoint;
            }
        }
        return null;
    }

    private boolean hygieneItem(String id) {
        for (Element checkPoint : children(data, "CheckPoint")) {
            if (get(checkPoint, "CPCommon/HygieneEnabled").equals("1") && find(child(checkPoint, "Hygiene"), "MP", id) != null) {
                return true;
            }
        }
        return false;
    }

    private Element mp(String id) {
        for (Element checkPoint : children(data, "CheckPoint")) {
            Element mp = find(child(checkPoint, "Temperature"), "MP", id);
            if (mp != null) {
                return mp;
            }
        }
        return null;
    }

    /** The hierarchy nodes from the top down to the node with this ID, or null. */
    private List<Element> path(String id) {
        return path(children(child(data, "Hierarchy"), "Node"), id);
    }

    private static List<Element> path(List<Element> nodes, String id) {
        for (Element node : nodes) {
            List<Element> below = get(node, "ID").equals(id) ? new ArrayList<Element>() : path(children(node, "Node"), id);
            if (below != null) {
                below.add(0, node);
                return below;
            }
        }
        return null;
    }

    private static Element find(Element parent, String name, String id) {
        for (Element element : children(parent, name)) {
            if (get(element, "ID").equals(id)) {
                return element;
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** The text at a path of child elements ("Request/ID"), "" when missing. */
    private static String get(Element element, String path) {
        for (String name : path.split("/")) {
            element = child(element, name);
        }
        return element == null ? "" : element.getTextContent().trim();
    }

    /** An element's leaf children, name to text. */
    private static Map<String, String> row(Element element) {
        Map<String, String> row = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getElementsByTagName("*").getLength() == 0) {
                row.put(node.getNodeName(), node.getTextContent().trim());
            }
        }
        return row;
    }

    private static String xml(Element element) {
        StringBuilder sb = new StringBuilder("<").append(element.getNodeName()).append('>');
        boolean leaf = element.getElementsByTagName("*").getLength() == 0;
        if (leaf) {
            sb.append(escape(element.getTextContent().trim()));
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                sb.append(xml((Element) node));
            }
        }
        return sb.append("</").append(element.getNodeName()).append('>').toString();
    }

    private static String status(boolean ok) {
        return "<Result>" + el("Status", ok ? "0" : "1") + "</Result>";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String time(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.UK).format(date);
    }
}
