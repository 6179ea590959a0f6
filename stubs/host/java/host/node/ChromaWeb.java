package host.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Chroma part of the node web service's stand-in, not SDK code: on NodeWebStandIn's server it
 * answers the SDK's ChromaService from the data in stubs/host/data/chroma (chroma.json: modules with
 * their calibration, batches' lookup tables, vendors, colour sets and the batches each set has
 * tables for; one "name,L,a,b" file per colour set):
 * GET /chroma/modules/SERIAL (model, batch, calibration as base64 of big-endian 16-bit counts),
 * GET /chroma/batches/ID, GET /chroma/vendors/CODE (the vendor and its colour sets),
 * GET /chroma/colorsets/CODE/BATCH (the set's colours, when it has them for that batch),
 * POST /chroma/notifications (a registration: kept when its address, module and colour set are
 * good, else refused with the reason). Unknown entries answer 404.
 */
public class ChromaWeb {
    private final File folder = new File("stubs/host/data/chroma");
    private final JsonObject data;
    private final List<String> registrations = new CopyOnWriteArrayList<>();

    ChromaWeb(HttpServer server) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "chroma.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server.createContext("/chroma/", exchange -> {
            try {
                answer(exchange, exchange.getRequestURI().getPath().substring("/chroma/".length()).split("/"));
            } finally {
                exchange.close();
            }
        });
    }

    /** The registrations received: "address subject serial colour-set". */
    public List<String> getRegistrations() {
        return registrations;
    }

    private void answer(HttpExchange exchange, String[] path) throws IOException {
        JsonObject modules = data.getAsJsonObject("modules");
        JsonObject colorSets = data.getAsJsonObject("color_sets");
        switch (path[0]) {
            case "modules": {
                JsonObject module = modules.getAsJsonObject(path[1]);
                if (module == null) {
                    break;
                }
                ByteBuffer calibration = ByteBuffer.allocate(module.getAsJsonArray("calibration").size() * 6);
                for (JsonElement item : module.getAsJsonArray("calibration")) {
                    for (JsonElement count : item.getAsJsonArray()) {
                        calibration.putChar((char) count.getAsInt());
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("model", module.get("model").getAsString());
                reply.addProperty("batch", module.get("batch").getAsInt());
                reply.addProperty("calibration", Base64.getEncoder().encodeToString(calibration.array()));
                send(exchange, 200, reply.toString());
                return;
            }
            case "batches": {
                JsonElement batch = data.getAsJsonObject("batches").get(path[1]);
                if (batch == null) {
                    break;
                }
                send(exchange, 200, batch.toString());
                return;
            }
            case "vendors": {
                JsonObject vendor = data.getAsJsonObject("vendors").getAsJsonObject(path[1]);
                if (vendor == null) {
                    break;
                }
                JsonArray sets = new JsonArray();
                for (JsonElement code : vendor.getAsJsonArray("color_sets")) {
                    JsonObject set = colorSets.getAsJsonObject(code.getAsString()).deepCopy();
                    set.remove("batches");
                    sets.add(set);
                }
                JsonObject reply = new JsonObject();
                reply.add("vendor", vendor.get("vendor"));
                reply.add("color_sets", sets);
                send(exchange, 200, reply.toString());
                return;
            }
            case "colorsets": {
                JsonObject set = colorSets.getAsJsonObject(path[1]);
                if (set == null || !set.getAsJsonArray("batches").contains(JsonParser.parseString(path[2]))) {
                    break;
                }
                send(exchange, 200, new String(Files.readAllBytes(new File(folder, path[1] + ".csv").toPath()), StandardCharsets.UTF_8));
                return;
            }
            case "notifications": {
                JsonObject request = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
                String address = text(request, "Email");
                String serial = text(request, "serial");
                String colorSet = text(request, "colorset");
                if (address == null || address.isEmpty()) {
                    send(exchange, 400, "No address to notify");
                } else if (serial == null || !modules.has(serial)) {
                    send(exchange, 404, "Unknown module");
                } else if (colorSet == null || !colorSets.has(colorSet)) {
                    send(exchange, 404, "Unknown colour set");
                } else {
                    String subject = text(request, "Subject");
                    registrations.add(address + " " + (subject == null ? "-" : subject) + " " + serial + " " + colorSet);
                    send(exchange, 201, "");
                }
                return;
            }
            default:
                break;
        }
        send(exchange, 404, "Not found");
    }

    /** A request's field, or null when it is missing or null. */
    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
