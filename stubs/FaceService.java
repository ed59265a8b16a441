/*
 * A stand-in for the face service, which can't be had here: it answers the paths of impl.ApiClient
 * from the images it gets. Run by hand: see README.md.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class FaceService {
    // Frames that differ by less than this are a still photo.
    static final double STILL = 0.02;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, "/process", request -> new JSONObject().put("faces", faces(image(request.getString("image")))));
        serve(server, "/match", request -> {
            JSONArray images = request.getJSONArray("images");
            JSONArray results = new JSONArray();
            for (int i = 0; i < images.length(); i++)
                for (int j = i + 1; j < images.length(); j++)
                    results.put(new JSONArray().put(i).put(j)
                            .put(1 - difference(image(images.getString(i)), image(images.getString(j)))));
            return new JSONObject().put("results", results);
        });
        serve(server, "/liveness", request -> {
            JSONArray frames = request.getJSONArray("images");
            double moved = difference(image(frames.getString(0)), image(frames.getString(frames.length() - 1)));
            return new JSONObject().put("passed", moved > STILL);
        });
        server.start();
        return server;
    }

    private interface Answer {
        JSONObject to(JSONObject request) throws Exception;
    }

    private static void serve(HttpServer server, String path, Answer answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            byte[] reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = answer.to(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                reply = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
    }

    private static BufferedImage image(String base64Png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64Png)));
    }

    // The bounding box [left, top, right, bottom] of the pixels that differ from the corner's.
    private static JSONArray faces(BufferedImage image) {
        int corner = image.getRGB(0, 0);
        int left = image.getWidth(), top = image.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) != corner) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
        JSONArray faces = new JSONArray();
        if (right > 0)
            faces.put(new JSONArray().put(left).put(top).put(right).put(bottom));
        return faces;
    }

    // The mean absolute grey difference, 0..1, of the two images scaled to 32x32.
    private static double difference(BufferedImage a, BufferedImage b) {
        double sum = 0;
        for (int i = 0; i < 32 * 32; i++)
            sum += Math.abs(grey(a, i % 32, i / 32) - grey(b, i % 32, i / 32));
        return sum / (32 * 32) / 255;
    }

    private static int grey(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x * image.getWidth() / 32, y * image.getHeight() / 32);
        return ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
    }
}
