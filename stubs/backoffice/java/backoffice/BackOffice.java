/*
 * Stand-in for the app's back office (the HTTP API under BASE_URL, its WebSocket at ws/<device id>,
 * the face registration service and the download of an offered .apk), which cannot be reached from
 * here. It is a small server on 127.0.0.1 built on okhttp3 mockwebserver 3.14.9 (the match of the
 * app's OkHttp 3). Its state comes from backoffice.json (affiliates, the handshake settings and
 * verbal messages, the offered app version, riders with their face images, and vehicles with their
 * trips) and changes with what the app sends (onboarded trips, registered faces, devices seen).
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class BackOffice {
    /** The app's API lives under this path, as on the real server ("http://host:port/api/"). */
    private static final String BASE = "/api/";

    private final JsonObject data;
    private MockWebServer server;
    private int port;
    private final Map<String, List<String>> requests = new LinkedHashMap<>();
    private final Map<String, String> deviceVehicles = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, Integer> connections = new HashMap<>();
    private final Set<String> failing = new HashSet<>();
    private boolean down = false;
    private boolean answerPings = true;
    private boolean downloadCutShort = false;
    private int msgTag = 0;

    private BackOffice(JsonObject data) {
        this.data = data;
    }

    /** Starts on a free port with the state of backoffice.json from the class path. */
    public static BackOffice start() throws IOException {
        return start(0);
    }

    public static BackOffice start(int port) throws IOException {
        try (Reader in = new InputStreamReader(BackOffice.class.getResourceAsStream("/backoffice.json"), StandardCharsets.UTF_8)) {
            BackOffice backOffice = new BackOffice(JsonParser.parseReader(in).getAsJsonObject());
            backOffice.listen(port);
            return backOffice;
        }
    }

    /**
     * A port of 0 takes a free one. MockWebServer sets SO_REUSEADDR only for a given port, and
     * dropConnections needs it to listen on the same port again at once, so the free port is looked
     * up here and then given.
     */
    private void listen(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        this.port = server.getPort();
    }

    /** Base URL of the API, ending in "/": what the app keeps as its server URL (saveSDHSUrl). */
    public String url() {
        return "http://127.0.0.1:" + port + BASE;
    }

    /** The face registration address the app is to post to (saveRegisterFaceUrl). */
    public String registerFaceUrl() {
        return url() + "account/RegisterRiderFaceImage";
    }

    /**
     * Bodies received, by path relative to url(): "IVO/IVOHandShake" -> JSON bodies,
     * "Common/SDGetAllFamilies" -> form bodies, "ws/<device id>" -> texts the device sent.
     */
    public synchronized Map<String, List<String>> requests() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : requests.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        return copy;
    }

    /** How many times the device has opened its WebSocket. */
    public synchronized int connections(String deviceId) {
        Integer n = connections.get(deviceId);
        return n == null ? 0 : n;
    }

    /**
     * Sends a command to a connected device, with a msgTag the device is to acknowledge
     * ("Msg_Ack=<tag>" in requests().get("ws/<device id>")) when json is an object without one.
     * Returns the tag ("" for a payload that is no JSON object), or null when the device is not
     * connected.
     */
    public synchronized String pushCommand(String deviceId, String json) {
        WebSocket socket = sockets.get(deviceId);
        if (socket == null) return null;
        String tag = null;
        String text = json;
        JsonElement parsed = parseOrNull(json);
        if (parsed != null && parsed.isJsonObject()) {
            JsonObject message = parsed.getAsJsonObject();
            if (!message.has("msgTag")) message.addProperty("msgTag", String.valueOf(++msgTag));
            tag = message.get("msgTag").getAsString();
            text = message.toString();
        }
        socket.send(text);
        return tag == null ? "" : tag;
    }

    /** Every HTTP endpoint answers 503 while down. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The endpoint at path (relative to url(), e.g. "IVO/IVOAOB") answers 503 while failing. */
    public synchronized void setFailing(String path, boolean fail) {
        if (fail) failing.add(path); else failing.remove(path);
    }

    /** The affiliates SDGetAllFamilies lists, as a JSON array in the data file's format. */
    public synchronized void setAffiliates(String jsonArray) {
        data.add("affiliates", JsonParser.parseString(jsonArray));
    }

    /** Sets one of the settings the handshake answers with (e.g. "IVOAppStatusUpdateTimer"); returns the old value. */
    public synchronized String setSetting(String name, String value) {
        JsonObject settings = data.getAsJsonObject("handshake").getAsJsonObject("settings");
        String old = str(settings, name);
        settings.addProperty(name, value);
        return old;
    }

    public synchronized void setActivationRequired(boolean required) {
        data.getAsJsonObject("handshake").addProperty("activationRequired", required);
    }

    /** The app version on offer; a device reporting an older AppVersion is told to download it. */
    public synchronized void setOfferedVersion(String version) {
        data.getAsJsonObject("app").addProperty("version", version);
    }

    /** While set, the offered .apk's download breaks off halfway through its body. */
    public synchronized void setDownloadCutShort(boolean cutShort) {
        downloadCutShort = cutShort;
    }

    /** Sets the confirmation number of the rider's first trip; returns the old one. */
    public synchronized String setConfirmationNo(String riderId, String confirmationNo) {
        JsonObject trip = firstTrip(riderId);
        String old = str(trip, "ConfirmationNo");
        trip.addProperty("ConfirmationNo", confirmationNo);
        return old;
    }

    /** Drops a rider, e.g. one a test registered a face for. */
    public synchronized void removeRider(String riderId) {
        data.getAsJsonArray("riders").remove(rider(riderId));
    }

    /** When false, PING_ECHO_REQ goes unanswered. */
    public synchronized void setAnswerPings(boolean answer) {
        answerPings = answer;
    }

    /**
     * Drops every open connection at once (WebSockets included) and listens again on the same port.
     * The lock is not held while the server stops, as its connection threads take it on the way out.
     */
    public void dropConnections() throws IOException {
        shutdown();
        synchronized (this) {
            listen(port);
        }
    }

    public void shutdown() throws IOException {
        MockWebServer running;
        synchronized (this) {
            running = server;
            sockets.clear();
        }
        running.shutdown();
    }

    private MockResponse respond(RecordedRequest request) {
        String path = request.getPath();
        path = path.startsWith(BASE) ? path.substring(BASE.length()) : path.substring(1);
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        if (path.startsWith("ws/")) return socket(path.substring(3));
        String body = request.getBody().readUtf8();
        synchronized (this) {
            record(path, body);
            if (down || failing.contains(path)) return new MockResponse().setResponseCode(503).setBody("Back office unavailable");
            switch (path) {
                case "IVO/IVOHandShake": return json(handShake(JsonParser.parseString(body).getAsJsonObject()));
                case "IVO/IVOStatusUpdate": return json(statusUpdate(JsonParser.parseString(body).getAsJsonObject()));
                case "Common/SDGetAllFamilies": return json(affiliates(form(body).get("AffiliateId")));
                case "IVO/IVOFetchRiderFaces": return json(riderFaces(JsonParser.parseString(body).getAsJsonObject()));
                case "IVO/IVOAOB": return json(onBoarding(JsonParser.parseString(body).getAsJsonObject()));
                case "account/RegisterRiderFaceImage": return json(registerFace(JsonParser.parseString(body).getAsJsonObject()));
                default:
                    if (path.equals("app/" + str(data.getAsJsonObject("app"), "file"))) return apk();
                    return new MockResponse().setResponseCode(404).setBody("No such endpoint: " + path);
            }
        }
    }

    private JsonObject handShake(JsonObject request) {
        JsonObject handshake = data.getAsJsonObject("handshake");
        String device = str(request, "DeviceNum");
        String vehNo = str(request, "VehNo");
        JsonObject vehicle = vehicle(vehNo);
        deviceVehicles.put(device, vehNo);
        boolean activationRequired = vehicle == null || handshake.get("activationRequired").getAsBoolean();
        JsonObject answer = answer(vehicle == null ? -7 : 0, vehicle == null
                ? "Vehicle " + vehNo + " is not registered"
                : activationRequired ? "Device " + device + " is waiting for activation" : "Device " + device + " is active on vehicle " + vehNo);
        answer.addProperty("IsActivationRequired", activationRequired);
        answer.addProperty("DriverName", vehicle == null ? "" : str(vehicle, "DriverName"));
        offerApp(answer, str(request, "AppVersion"));
        JsonObject settings = handshake.getAsJsonObject("settings").deepCopy();
        settings.addProperty("SDHSAPIURL", url());
        answer.add("Settings", settings);
        JsonArray messages = new JsonArray();
        for (Map.Entry<String, JsonElement> lang : handshake.getAsJsonObject("messages").entrySet()) {
            JsonArray msg = new JsonArray();
            for (Map.Entry<String, JsonElement> text : lang.getValue().getAsJsonObject().entrySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("AppID", "IVO");
                m.addProperty("MsgID", text.getKey());
                m.addProperty("Message", text.getValue().getAsString());
                msg.add(m);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("Lang", lang.getKey());
            entry.add("Msg", msg);
            messages.add(entry);
        }
        answer.add("Messages", messages);
        return answer;
    }

    private JsonObject statusUpdate(JsonObject request) {
        String device = str(request, "DeviceNum");
        String vehNo = deviceVehicles.get(device);
        boolean activationRequired = vehNo == null || vehicle(vehNo) == null
                || data.getAsJsonObject("handshake").get("activationRequired").getAsBoolean();
        JsonObject answer = answer(0, activationRequired
                ? "Device " + device + " is waiting for activation"
                : "Device " + device + " is " + str(request, "Status") + " on vehicle " + vehNo);
        answer.addProperty("IsActivationRequired", activationRequired);
        answer.addProperty("TripListRefreshTimeInMins", tripListRefreshTime());
        offerApp(answer, str(request, "AppVersion"));
        return answer;
    }

    /** "-1" lists every affiliate; an affiliate id lists the affiliates of its family. */
    private JsonObject affiliates(String affiliateId) {
        JsonArray all = data.getAsJsonArray("affiliates");
        String owner = null;
        for (JsonElement a : all) {
            if (str(a.getAsJsonObject(), "iAffiliateID").equals(affiliateId)) owner = str(a.getAsJsonObject(), "iFamilyOwnerID");
        }
        JsonArray list = new JsonArray();
        for (JsonElement a : all) {
            if ("-1".equals(affiliateId) || str(a.getAsJsonObject(), "iFamilyOwnerID").equals(owner)) list.add(a);
        }
        JsonObject answer = answer(0, list.size() + " affiliate(s) found");
        answer.add("FamilyList", list);
        return answer;
    }

    /** A faceindex body pages through every rider's face; a vehicle body gives that vehicle's riders. */
    private JsonObject riderFaces(JsonObject request) {
        JsonArray faces = new JsonArray();
        JsonObject answer;
        if (request.has("faceindex")) {
            JsonArray riders = data.getAsJsonArray("riders");
            int from = Integer.parseInt(str(request, "faceindex"));
            int to = Math.min(riders.size(), from - 1 + data.get("facePageSize").getAsInt());
            for (int i = Math.max(from, 1) - 1; i < to; i++) {
                JsonObject rider = riders.get(i).getAsJsonObject();
                faces.add(riderFace(rider, firstTrip(str(rider, "RiderID"))));
            }
            answer = answer(0, faces.size() + " face(s) from index " + from);
        } else {
            JsonObject vehicle = vehicle(str(request, "VehNo"));
            if (vehicle != null) {
                for (JsonElement trip : vehicle.getAsJsonArray("Trips")) {
                    JsonObject rider = rider(str(trip.getAsJsonObject(), "RiderID"));
                    if (rider != null) faces.add(riderFace(rider, trip.getAsJsonObject()));
                }
            }
            answer = vehicle == null
                    ? answer(-1, "Vehicle " + str(request, "VehNo") + " is not registered")
                    : answer(0, faces.size() + " rider(s) for vehicle " + str(vehicle, "VehNo"));
        }
        answer.addProperty("TripListRefreshTimeInMins", tripListRefreshTime());
        answer.add("RiderFaces", faces);
        return answer;
    }

    /**
     * With a RiderID the rider is looked up; with only a face image the stored rider whose face is
     * nearest to it is taken, if near enough. The rider's trip on the vehicle is then onboarded.
     */
    private JsonObject onBoarding(JsonObject request) {
        String riderId = str(request, "RiderID");
        JsonObject rider = riderId.isEmpty() ? nearestFace(str(request, "faceimage")) : rider(riderId);
        JsonObject trip = null;
        JsonObject answer;
        if (rider == null) {
            answer = riderId.isEmpty()
                    ? answer(1, "Sorry, we could not recognize you")
                    : answer(-1, "Rider ID " + riderId + " is not known");
        } else {
            trip = trip(str(request, "VehNo"), str(rider, "RiderID"), str(request, "ProgramID"), str(request, "ConfirmationNo"));
            if (trip != null) trip.addProperty("IsOnBoardedTrip", true);
            answer = answer(0, trip == null
                    ? str(rider, "RiderName") + " has no trip on vehicle " + str(request, "VehNo")
                    : "Welcome " + str(rider, "RiderName") + ", your trip " + str(trip, "ConfirmationNo") + " is onboarded");
        }
        answer.addProperty("AOBSuccessful", trip != null);
        answer.addProperty("msgkey", str(request, "msgkey"));
        answer.addProperty("UnknownFaceImageID", str(request, "UnknownFaceImageID"));
        answer.addProperty("FaceDirection", str(request, "FaceDirection"));
        answer.addProperty("RiderID", rider == null ? "" : str(rider, "RiderID"));
        answer.addProperty("RiderName", rider == null ? "" : str(rider, "RiderName"));
        answer.addProperty("RiderLang", rider == null ? str(data.getAsJsonObject("handshake"), "language") : str(rider, "Lang"));
        answer.addProperty("ProgramID", trip == null ? "" : str(trip, "ProgramID"));
        answer.addProperty("ConfirmationNo", trip == null ? "" : str(trip, "ConfirmationNo"));
        return answer;
    }

    /** Stores the face as the rider's face image; an unknown rider id becomes a new rider. */
    private JsonObject registerFace(JsonObject request) {
        String riderId = str(request, "riderid");
        JsonObject rider = rider(riderId);
        if (rider == null) {
            rider = new JsonObject();
            rider.addProperty("RiderID", riderId);
            rider.addProperty("RiderName", riderId);
            rider.addProperty("Lang", str(request, "language"));
            data.getAsJsonArray("riders").add(rider);
        }
        rider.addProperty("FaceImage", str(request, "base64imagedatastring"));
        JsonObject answer = answer(0, "Face image saved for rider " + riderId);
        answer.addProperty("AppID", str(request, "appid"));
        answer.addProperty("Language", str(request, "language"));
        answer.addProperty("UserID", str(request, "userid").matches("\\d+") ? Integer.parseInt(str(request, "userid")) : 0);
        return answer;
    }

    /** The offered .apk: a zip holding the version it carries. */
    private MockResponse apk() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(str(data.getAsJsonObject("app"), "version").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            Buffer body = new Buffer().write(bytes.toByteArray());
            MockResponse response = new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive");
            // Cut short, the body comes in chunks, so the client sees the break (not an early end).
            return downloadCutShort
                    ? response.setChunkedBody(body, 64).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                    : response.setBody(body);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e.getMessage()));
        }
    }

    private MockResponse socket(final String deviceId) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (BackOffice.this) {
                    sockets.put(deviceId, webSocket);
                    connections.put(deviceId, connections(deviceId) + 1);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                boolean answer;
                synchronized (BackOffice.this) {
                    record("ws/" + deviceId, text);
                    answer = answerPings;
                }
                if (text.equals("PING_ECHO_REQ") && answer) webSocket.send("PING_ECHO_RESP");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                gone(deviceId, webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                gone(deviceId, webSocket);
            }
        });
    }

    private synchronized void gone(String deviceId, WebSocket webSocket) {
        if (sockets.get(deviceId) == webSocket) sockets.remove(deviceId);
    }

    private void record(String path, String body) {
        List<String> list = requests.get(path);
        if (list == null) requests.put(path, list = new ArrayList<>());
        list.add(body);
    }

    private JsonObject answer(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ResponseCode", code);
        answer.addProperty("ResponseType", code == 0 ? "Success" : "Error");
        answer.addProperty("responseMessage", message);
        answer.addProperty("Language", str(data.getAsJsonObject("handshake"), "language"));
        answer.addProperty("UserID", 0);
        return answer;
    }

    private void offerApp(JsonObject answer, String appVersion) {
        JsonObject app = data.getAsJsonObject("app");
        boolean newer = newer(str(app, "version"), appVersion);
        answer.addProperty("bIsLatestAppAvailableForDownload", newer);
        answer.addProperty("IVOAppDownloadLink", newer ? url() + "app/" + str(app, "file") : "");
    }

    private static boolean newer(String offered, String current) {
        String[] a = offered.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private int tripListRefreshTime() {
        return Integer.parseInt(str(data.getAsJsonObject("handshake").getAsJsonObject("settings"), "IVOTripListRefreshTimeInMins"));
    }

    private JsonObject vehicle(String vehNo) {
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            if (str(v.getAsJsonObject(), "VehNo").equalsIgnoreCase(vehNo)) return v.getAsJsonObject();
        }
        return null;
    }

    private JsonObject rider(String riderId) {
        for (JsonElement r : data.getAsJsonArray("riders")) {
            if (str(r.getAsJsonObject(), "RiderID").equalsIgnoreCase(riderId)) return r.getAsJsonObject();
        }
        return null;
    }

    /** The rider's trip on the vehicle, matching program and confirmation number when given. */
    private JsonObject trip(String vehNo, String riderId, String programId, String confirmationNo) {
        JsonObject vehicle = vehicle(vehNo);
        if (vehicle == null) return null;
        for (JsonElement t : vehicle.getAsJsonArray("Trips")) {
            JsonObject trip = t.getAsJsonObject();
            if (str(trip, "RiderID").equalsIgnoreCase(riderId)
                    && (programId.isEmpty() || str(trip, "ProgramID").equals(programId))
                    && (confirmationNo.isEmpty() || str(trip, "ConfirmationNo").equals(confirmationNo))) return trip;
        }
        return null;
    }

    private JsonObject firstTrip(String riderId) {
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            JsonObject trip = trip(str(v.getAsJsonObject(), "VehNo"), riderId, "", "");
            if (trip != null) return trip;
        }
        return null;
    }

    /** One RiderFaces entry: the trip's fields with the rider's name, language and face images. */
    private static JsonObject riderFace(JsonObject rider, JsonObject trip) {
        JsonObject face = new JsonObject();
        for (String key : new String[] {"PUDateTime", "PUAddress", "PULat", "PULng", "DOAddress", "DOLat", "DOLng", "DODateTime", "PaymentMethod"}) {
            face.addProperty(key, trip == null ? "" : str(trip, key));
        }
        face.addProperty("Fare", trip == null ? 0 : trip.get("Fare").getAsFloat());
        face.addProperty("ProgramID", trip == null ? 0 : trip.get("ProgramID").getAsInt());
        face.addProperty("ConfirmationNo", trip == null ? "0" : str(trip, "ConfirmationNo"));
        face.addProperty("IsOnBoardedTrip", trip != null && trip.get("IsOnBoardedTrip").getAsBoolean());
        face.addProperty("RiderID", str(rider, "RiderID"));
        face.addProperty("RiderName", str(rider, "RiderName"));
        face.addProperty("Lang", str(rider, "Lang"));
        for (String key : new String[] {"FaceImage", "FaceImage_Left", "FaceImage_Right", "FaceImage_Up", "FaceImage_Down"}) {
            face.addProperty(key, str(rider, key));
        }
        return face;
    }

    /** The rider whose face differs least from the image (mean absolute difference at 32x32 grey). */
    private JsonObject nearestFace(String base64) {
        int[] face = grey32(base64);
        if (face == null) return null;
        JsonObject nearest = null;
        double best = data.get("faceMatchThreshold").getAsDouble();
        for (JsonElement r : data.getAsJsonArray("riders")) {
            int[] stored = grey32(str(r.getAsJsonObject(), "FaceImage"));
            if (stored == null) continue;
            double sum = 0;
            for (int i = 0; i < face.length; i++) sum += Math.abs(face[i] - stored[i]);
            if (sum / face.length <= best) {
                best = sum / face.length;
                nearest = r.getAsJsonObject();
            }
        }
        return nearest;
    }

    /** The image scaled to 32x32 grey levels by averaging, or null when it is no image. */
    private static int[] grey32(String base64) {
        BufferedImage image;
        try {
            image = base64.isEmpty() ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            image = null;
        }
        if (image == null) return null;
        int[] sums = new int[32 * 32], counts = new int[32 * 32];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cell = (y * 32 / image.getHeight()) * 32 + x * 32 / image.getWidth();
                sums[cell] += (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        return sums;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static MockResponse json(JsonObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonElement parseOrNull(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
