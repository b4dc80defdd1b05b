/*
 * Stand-in for the app's server (server.example), which can't be had: a small working replacement
 * written from the app's calls. HTTP on port 80 (agent login, auth check, agent page, files) and the
 * push socket on TCP port 6080 (PushService's frames: a 10-digit count of characters, then that many
 * characters of JSON).
 *
 *   java stubs/StandInServer.java <files folder> <account:password>...
 *
 * GET /push?devi=…&page=…&alert=… queues a message for a device (how the server's side sends one).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class StandInServer
{
	static final Map<String, String> passwords = new HashMap<>(); // account -> password
	static final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // auth -> {account, device}
	static final Map<String, Deque<String>> queues = new ConcurrentHashMap<>(); // device -> messages
	static final Map<String, Writer> devices = new ConcurrentHashMap<>(); // device -> push connection
	static Path files;

	public static void main(String[] args) throws IOException
	{
		files = Paths.get(args[0]).toAbsolutePath().normalize();
		for (int i = 1; i < args.length; i++)
		{
			String[] account = args[i].split(":", 2);
			passwords.put(account[0], account[1]);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/", StandInServer::http);
		http.start();
		ServerSocket push = new ServerSocket(6080);
		System.out.println("ready");
		while (true)
		{
			Socket socket = push.accept();
			new Thread(() -> push(socket)).start();
		}
	}

	static void http(HttpExchange ex) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		try
		{
			if (path.equals("/push"))
			{
				queues.computeIfAbsent(q.get("devi"), d -> new ArrayDeque<>())
					.add("{\"page\":" + quote(q.get("page")) + ",\"alert\":" + quote(q.get("alert")) + "}");
				announce(q.get("devi"));
				reply(ex, 200, "text/plain", "queued");
			}
			else if (path.equals("/app.php") && "Login".equals(q.get("c")) && "check".equals(q.get("a")))
			{
				String[] owner = tokens.get(String.valueOf(q.get("auth")));
				boolean ok = owner != null && owner[1].equals(q.get("devi"));
				reply(ex, 200, "text/plain", ok ? "success" : "fail");
			}
			else if (path.equals("/app.php") && "Login".equals(q.get("c")) && ex.getRequestMethod().equals("POST"))
			{
				Map<String, String> form = json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				String user = form.get("user");
				String status;
				if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(form.get("pswd")))
					status = "{\"status\":0,\"info\":" + quote("账号或密码错误") + "}";
				else
				{
					String auth = UUID.randomUUID().toString().replace("-", "");
					tokens.put(auth, new String[] { user, String.valueOf(form.get("devi")) });
					status = "{\"status\":1,\"info\":" + quote(auth) + "}";
				}
				reply(ex, 200, "application/json", status);
			}
			else if (path.equals("/app.php") && "Agent".equals(q.get("m")))
			{
				String[] owner = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("auth")));
				String body = owner == null ? "<p>未登录</p>" : "<h1>代理中心</h1><p>" + owner[0].replace("<", "&lt;") + "</p>";
				reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
			}
			else
			{
				Path file = files.resolve(path.substring(1)).normalize();
				if (!file.startsWith(files) || !Files.isRegularFile(file))
					reply(ex, 404, "text/plain", "not found");
				else
				{
					byte[] data = Files.readAllBytes(file);
					ex.sendResponseHeaders(200, data.length);
					ex.getResponseBody().write(data);
				}
			}
		}
		finally
		{
			ex.close();
		}
	}

	static void reply(HttpExchange ex, int code, String type, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	/** One push connection: frames in, answers out; an alive frame ties it to its device. */
	static void push(Socket socket)
	{
		try (socket)
		{
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			while (true)
			{
				String length = read(in, 10);
				Map<String, String> frame;
				try
				{
					frame = json(read(in, Integer.parseInt(length)));
				}
				catch (NumberFormatException e)
				{
					frame = Map.of();
				}
				String device = String.valueOf(frame.get("device"));
				if ("alive".equals(frame.get("ctrl")))
				{
					devices.put(device, out);
					send(out, "{\"ctrl\":\"alive\"}");
					announce(device);
				}
				else if ("recv".equals(frame.get("ctrl")) && queues.containsKey(device) && !queues.get(device).isEmpty())
				{
					send(out, "{\"ctrl\":\"recv\",\"data\":" + queues.get(device).poll() + "}");
					announce(device);
				}
				else
					send(out, "{\"ctrl\":\"error\"}");
			}
		}
		catch (IOException e)
		{
			// the device went away; its next alive ties its new connection
		}
	}

	/** Tells a connected device that a message waits for it. */
	static void announce(String device)
	{
		Writer out = devices.get(device);
		if (out != null && queues.containsKey(device) && !queues.get(device).isEmpty())
		{
			try
			{
				send(out, "{\"ctrl\":\"recv_need\"}");
			}
			catch (IOException e)
			{
				devices.remove(device, out);
			}
		}
	}

	static void send(Writer out, String json) throws IOException
	{
		synchronized (out)
		{
			out.write(String.format("%010d", json.length()) + json);
			out.flush();
		}
	}

	static String read(Reader in, int count) throws IOException
	{
		char[] buffer = new char[count];
		for (int n = 0; n < count; )
		{
			int r = in.read(buffer, n, count - n);
			if (r < 0)
				throw new EOFException();
			n += r;
		}
		return new String(buffer);
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	/** The string members of a flat JSON object, as the app sends them. */
	static Map<String, String> json(String text)
	{
		Map<String, String> members = new HashMap<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
		while (m.find())
			members.put(unescape(m.group(1)), unescape(m.group(2)));
		return members;
	}

	static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '\\')
				sb.append(c);
			else
			{
				c = s.charAt(++i);
				if (c == 'u')
				{
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				}
				else
					sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
		}
		return sb.toString();
	}

	/** A JSON string literal in ASCII: the app counts and reads characters in its own charset. */
	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray())
		{
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
