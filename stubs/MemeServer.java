// Stand-in for the remote meme server (meme-maker.example) that renders a template's captions into a GIF.
// Start it from the project root with `java stubs/MemeServer.java`: it listens on this machine's port 443
// over TLS with stubs/meme-maker.p12, and stubs/hosts points the server's name here.
// POST /api/<template>/make with the captions' JSON answers the path of a new GIF; GET of that path answers it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each valid make request with a still GIF that holds only the caption text, one line per
 * caption in black on a white frame 480 pixels wide, and keeps it in memory under a fresh random
 * path until the process ends. The template name is only checked against the fixed list and is
 * never used in the drawing, whereas the server this imitates renders the chosen template's
 * captions. A body that is not the app's numbered-key caption object gets 400, and any other path
 * or method gets 404 with no body.
 */
public class MemeServer
{
	static final List<String> TEMPLATES = List.of("sorry","wangjingze","fangshen","dati","friday","mianjinge","diaosi","friends","baiyanjie","jinkela","marmot","dagong","diandongche","kongming","hyundai","daye","zhengyijian","xiaonanhai");
	static final Pattern MAKE = Pattern.compile("/api/([^/]+)/make");
	static final Pattern PAIR = Pattern.compile("\\s*\"(\\d+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*([,}])");
	static final Map<String,byte[]> MADE = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless","true");
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out),true,UTF_8));
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream("stubs/meme-maker.p12"))
		{
			keys.load(in,password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys,password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(),null,null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),443),0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/",MemeServer::handle);
		server.start();
		System.out.println("listening on port 443");
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(),UTF_8);
		System.out.println(method + " " + path + " " + body);
		int code = 404;
		byte[] answer = MADE.get(path);
		Matcher make = MAKE.matcher(path);
		if(method.equals("POST") && make.matches() && TEMPLATES.contains(make.group(1)))
		{
			List<String> captions = captions(body);
			code = captions == null ? 400 : 200;
			if(captions != null)
			{
				String made = "/made/" + UUID.randomUUID() + ".gif";
				MADE.put(made,render(captions));
				answer = made.getBytes(UTF_8);
			}
		}else if(method.equals("GET") && answer != null)
		{
			code = 200;
			exchange.getResponseHeaders().set("Content-Type","image/gif");
		}
		if(code != 200) answer = new byte[0];
		exchange.sendResponseHeaders(code,answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The app's captions, {"0":"…","1":"…",…} with keys 0 to n-1; null for any other body. */
	static List<String> captions(String json)
	{
		json = json.strip();
		TreeMap<Integer,String> found = new TreeMap<>();
		Matcher pair = PAIR.matcher(json);
		int at = 1;
		boolean closed = false;
		try
		{
			while(json.startsWith("{") && !closed && pair.region(at,json.length()).lookingAt())
			{
				found.put(Integer.valueOf(pair.group(1)),unescape(pair.group(2)));
				at = pair.end();
				closed = pair.group(3).equals("}");
			}
		}
		catch(RuntimeException notJson)
		{
			return null;
		}
		if(!closed || at != json.length() || found.lastKey() != found.size() - 1) return null;
		return new ArrayList<>(found.values());
	}

	static String unescape(String text)
	{
		StringBuilder out = new StringBuilder();
		for(int i = 0;i < text.length();++i)
		{
			char c = text.charAt(i);
			if(c == '\\')
			{
				c = text.charAt(++i);
				if(c == 'u')
				{
					c = (char) Integer.parseInt(text.substring(i + 1,i + 5),16);
					i += 4;
				}else if("btnfr".indexOf(c) >= 0)
				{
					c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/** One line of text a caption, black on white, encoded as a GIF. */
	static byte[] render(List<String> captions) throws IOException
	{
		BufferedImage image = new BufferedImage(480,24 * captions.size() + 12,BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0,0,image.getWidth(),image.getHeight());
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.SANS_SERIF,Font.PLAIN,16));
		for(int i = 0;i < captions.size();++i)
		{
			graphics.drawString(captions.get(i),8,24 * (i + 1));
		}
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image,"gif",out);
		return out.toByteArray();
	}
}
