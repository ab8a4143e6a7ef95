/*
 * Stand-in for the webcam server and its camera, which can't be had here.
 * It serves what WebcamMicroViewer calls, on the loopback address:
 *   /servlet/LoginServlet?imageEncoding=..&imageWidth=..&imageHeight=..&displayTime=..&fontSize=..&constrainProportions=..
 *       starts a session with those settings and answers its cookie in Set-Cookie;
 *   /servlet/WebcamServlet (Cookie: the session's cookie) answers one frame, drawn and encoded by the settings;
 *   /servlet/LogoutServlet (Cookie: the session's cookie) ends the session.
 * The camera is not rebuilt: a generated scene that moves from frame to frame stands in for its picture.
 * Run: java stubs/WebcamServer.java [port]   (default port 8080)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class WebcamServer {

    /** The camera's own picture size. */
    static final int CAMERA_WIDTH = 320;
    static final int CAMERA_HEIGHT = 240;
    static final String COOKIE_NAME = "JSESSIONID";

    /** Settings numbers as the MIDlet's Settings class gives them. */
    static final int ENCODING_JPEG = 0;
    static final int ENCODING_PNG_24 = 1;
    static final int ENCODING_PNG_8 = 2;
    static final int ENCODING_PNG_GRAY = 3;

    static class Session {
        int imageEncoding;
        int imageWidth;
        int imageHeight;
        boolean displayTime;
        int fontSize;
        boolean constrainProportions;
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicInteger frameCount = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new WebcamServer().start(port);
        System.out.println("WebcamServer listening on http://localhost:" + port);
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/LoginServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                login(exchange);
            }
        });
        server.createContext("/servlet/WebcamServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                frame(exchange);
            }
        });
        server.createContext("/servlet/LogoutServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                logout(exchange);
            }
        });
        server.start();
    }

    void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Session session = new Session();
        try {
            session.imageEncoding = Integer.parseInt(query.get("imageEncoding"));
            session.imageWidth = Integer.parseInt(query.get("imageWidth"));
            session.imageHeight = Integer.parseInt(query.get("imageHeight"));
            session.fontSize = Integer.parseInt(query.get("fontSize"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "Bad settings: " + e.getMessage());
            return;
        }
        if (session.imageEncoding < ENCODING_JPEG || session.imageEncoding > ENCODING_PNG_GRAY
                || session.imageWidth <= 0 || session.imageHeight <= 0 || session.fontSize <= 0) {
            send(exchange, 400, "text/plain", "Bad settings");
            return;
        }
        session.displayTime = "true".equals(query.get("displayTime"));
        session.constrainProportions = "true".equals(query.get("constrainProportions"));
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, session);
        exchange.getResponseHeaders().set("Set-Cookie", COOKIE_NAME + "=" + id);
        send(exchange, 200, "text/plain", "Logged in");
    }

    void frame(HttpExchange exchange) throws IOException {
        Session session = sessions.get(sessionId(exchange));
        if (session == null) {
            send(exchange, 403, "text/plain", "No session");
            return;
        }
        BufferedImage picture = draw(session, frameCount.getAndIncrement());
        boolean jpeg = session.imageEncoding == ENCODING_JPEG;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(encode(picture, session.imageEncoding), jpeg ? "jpg" : "png", bytes);
        send(exchange, 200, jpeg ? "image/jpeg" : "image/png", bytes.toByteArray());
    }

    void logout(HttpExchange exchange) throws IOException {
        if (sessions.remove(sessionId(exchange)) == null) {
            send(exchange, 403, "text/plain", "No session");
        } else {
            send(exchange, 200, "text/plain", "Logged out");
        }
    }

    /** The camera's scene at frame n, fitted to the session's size, with the time on it. */
    static BufferedImage draw(Session session, int n) {
        int width = session.imageWidth;
        int height = session.imageHeight;
        if (session.constrainProportions) {
            if (width * CAMERA_HEIGHT > height * CAMERA_WIDTH) {
                width = Math.max(1, height * CAMERA_WIDTH / CAMERA_HEIGHT);
            } else {
                height = Math.max(1, width * CAMERA_HEIGHT / CAMERA_WIDTH);
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale((double) width / CAMERA_WIDTH, (double) height / CAMERA_HEIGHT);
        // Sky, ground, and a sun and a car that move a little each frame
        g.setColor(new Color(110, 170, 230));
        g.fillRect(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT * 2 / 3);
        g.setColor(new Color(70, 140, 60));
        g.fillRect(0, CAMERA_HEIGHT * 2 / 3, CAMERA_WIDTH, CAMERA_HEIGHT / 3);
        g.setColor(new Color(250, 210, 40));
        g.fillOval(20 + (n * 3) % (CAMERA_WIDTH - 60), 20, 40, 40);
        int carX = (n * 8) % (CAMERA_WIDTH + 80) - 80;
        g.setColor(new Color(200, 30, 30));
        g.fillRect(carX, CAMERA_HEIGHT * 2 / 3 + 20, 80, 25);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(carX + 10, CAMERA_HEIGHT * 2 / 3 + 38, 16, 16);
        g.fillOval(carX + 54, CAMERA_HEIGHT * 2 / 3 + 38, 16, 16);
        g.dispose();
        if (session.displayTime) {
            g = image.createGraphics();
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, session.fontSize));
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            int y = height - g.getFontMetrics().getDescent() - 1;
            g.setColor(Color.BLACK);
            g.drawString(time, 3, y + 1);
            g.setColor(Color.WHITE);
            g.drawString(time, 2, y);
            g.dispose();
        }
        return image;
    }

    /** The picture in the image type of the encoding: 24-bit colour, 8-bit palette or grayscale. */
    static BufferedImage encode(BufferedImage picture, int imageEncoding) {
        int type;
        if (imageEncoding == ENCODING_PNG_8) {
            type = BufferedImage.TYPE_BYTE_INDEXED;
        } else if (imageEncoding == ENCODING_PNG_GRAY) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else {
            return picture;
        }
        BufferedImage converted = new BufferedImage(picture.getWidth(), picture.getHeight(), type);
        Graphics2D g = converted.createGraphics();
        g.drawImage(picture, 0, 0, null);
        g.dispose();
        return converted;
    }

    static String sessionId(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            String[] parts = header.split(";");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.startsWith(COOKIE_NAME + "=")) {
                    return part.substring(COOKIE_NAME.length() + 1);
                }
            }
        }
        return "";
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    values.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes("UTF-8"));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
