// Stand-in for the diary web service, its photo receiver and the food search engine, which can't be had
// here: HTTPS on 127.0.0.1:443, dispatched by Host. Accounts, news and foods come from the data files
// beside it; diaries, cycles, questions and photos live in memory.
// Run from the repository root: java stubs/DiaryService.java [keystore [password]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DiaryService
{
	static final double MMOLL = 0.0555;
	static final String[] LOGON = { "personid", "scaleglucoseid", "scalecarbohydrateid", "genderid", "insulinrapiddecimalid",
		"insulinbasaldecimalid", "insulinrapidname", "insulinbasalname", "insulinbasalname2", "tabletname" };
	static final String[] HOURLY = { "ipc", "gpi", "gpc", "gt", "gm" };
	static final String[] ENTRY = { "diaryentryid", "measureddate", "measuredtime", "glucosemgdl", "glucosemmoll",
		"carbohydrategram1", "carbohydrategram10", "carbohydrategram12", "insulinpercarbohydratefactorgr", "scaleactivityid",
		"insulinrapidname", "insulinbasalname", "insulinbasalname2", "tabletname", "insulinrapid", "insulinrapidadjustment",
		"insulinbasal", "insulinbasal2", "tablet", "waittime", "commentary" };
	static final String[] NAMES = { "insulinrapidname", "insulinbasalname", "insulinbasalname2", "tabletname" };
	static final String[] NEWS = { "newsid", "newsuuid", "newsdate", "newstext", "newstypeid" };

	static class Person
	{
		final Map<String, String> data = new HashMap<>();
		final TreeMap<Integer, Map<String, String>> entries = new TreeMap<>(), cycles = new TreeMap<>();
		final List<Map<String, String>> questions = new ArrayList<>();
	}

	static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
	static final Map<String, Person> persons = new HashMap<>(), identities = new HashMap<>();
	static final List<Map<String, String>> news = new ArrayList<>();
	static final Map<String, double[]> foods = new LinkedHashMap<>();
	static final Map<Integer, byte[]> photos = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static int nextId = 1;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		load();
		String keystore = args.length > 0 ? args[0] : System.getProperty("keystore", "stubs/key/server.jks");
		char[] password = (args.length > 1 ? args[1] : System.getProperty("keystore.password", "changeit")).toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(keystore), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", DiaryService::handle);
		server.start();
		System.out.println("DiaryService on https://127.0.0.1:443 with " + persons.keySet() + ", " + news.size() + " news, " + foods.size() + " foods");
	}

	// accounts.txt: [username] then key=value; "ipc=0.1" sets all hours, "ipc7=" or "ipc6-9=" some hours;
	// entry=<days back> <HH:mm> <glucose mg/dl> <carbohydrate g> <rapid insulin> <commentary> seeds the diary
	static void load() throws Exception
	{
		Person p = null;
		for (String line : lines("accounts.txt"))
		{
			if (line.startsWith("["))
			{
				p = new Person();
				persons.put(line.substring(1, line.indexOf(']')).toLowerCase(), p);
				continue;
			}
			String key = line.substring(0, line.indexOf('=')).trim(), value = line.substring(line.indexOf('=') + 1).trim();
			Matcher m = Pattern.compile("([a-z]+)(\\d+)(?:-(\\d+))?").matcher(key);
			if (key.equals("entry"))
			{
				String[] f = value.split(" ", 6);
				Map<String, String> q = new HashMap<>();
				LocalDateTime t = LocalDate.now().minusDays(Integer.parseInt(f[0])).atTime(LocalTime.parse(f[1]));
				q.put("year", "" + t.getYear()); q.put("month", "" + t.getMonthValue()); q.put("day", "" + t.getDayOfMonth());
				q.put("hour", "" + t.getHour()); q.put("minute", "" + t.getMinute());
				q.put("glucosemgdl", f[2]); q.put("carbohydrategram1", f[3]); q.put("insulinrapid", f[4]);
				q.put("commentary", f.length > 5 ? f[5] : "");
				entrySave(p, q);
			}
			else if (m.matches() && List.of(HOURLY).contains(m.group(1)))
				for (int h = Integer.parseInt(m.group(2)); h <= Integer.parseInt(m.group(m.group(3) == null ? 2 : 3)); h++)
					p.data.put(m.group(1) + h, value);
			else
				p.data.put(key, value);
		}
		for (String line : lines("news.txt"))
		{
			String[] f = line.split("\\|", 4);
			news.add(map("newsid", "" + nextId++, "newstypeid", f[0], "newsdate", f[1], "newsuuid", f[2], "newstext", f[3]));
		}
		for (String line : lines("foods.txt"))
		{
			String[] f = line.split("\\|");
			foods.put(f[0].trim().toLowerCase(), new double[] { Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()) });
		}
	}

	static List<String> lines(String file) throws Exception
	{
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				result.add(line.trim());
		return result;
	}

	static void handle(HttpExchange x)
	{
		try
		{
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			String path = x.getRequestURI().getPath();
			Map<String, String> q = new HashMap<>();
			String operation = "";
			String raw = x.getRequestURI().getRawQuery();
			for (String part : raw == null ? new String[0] : raw.split("&"))
			{
				int i = part.indexOf('=');
				if (i < 0)
					operation = operation.isEmpty() ? URLDecoder.decode(part, StandardCharsets.UTF_8) : operation;
				else
					q.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
			}
			int code = 200;
			String type = "text/xml; charset=utf-8";
			byte[] body = null;
			synchronized (DiaryService.class)
			{
				try
				{
					// Wolfram|Alpha's own v2 query endpoint requires an appid parameter and
					// answers with an error without one; this stub never reads appid and answers
					// from the foods list alone.
					if (host.equals("api.wolframalpha.com") && path.equals("/v2/query"))
						body = search(q.getOrDefault("input", "")).getBytes(StandardCharsets.UTF_8);
					else if (host.equals("photos.diary.example") && path.equalsIgnoreCase("/ReceiverPhoto.ashx"))
						body = response(photo(x)).getBytes(StandardCharsets.UTF_8);
					else if (host.equals("www.diary-service.example") && path.equalsIgnoreCase("/SMOservice.dll"))
						body = response(call(operation, q)).getBytes(StandardCharsets.UTF_8);
					else if (host.equals("www.diary-service.example") && path.equalsIgnoreCase("/SMOimage.dll") && identities.containsKey(q.get("identity")))
					{
						body = image(identities.get(q.get("identity")), q);
						type = "application/octet-stream";
					}
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
			}
			if (body == null)
			{
				code = 404;
				body = response(null).getBytes(StandardCharsets.UTF_8);
			}
			System.out.println(code + " " + host + " " + x.getRequestMethod() + " " + path + " " + operation);
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, body.length);
			x.getResponseBody().write(body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		x.close();
	}

	static String response(String inner)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><status>" + (inner == null ? "failed</status>" : "success</status>" + inner) + "</response>";
	}

	// the diary service; null answers failed
	static String call(String operation, Map<String, String> q)
	{
		try
		{
			if (operation.equals("Logon"))
				return logon(q);
			Person p = identities.get(q.get("identity"));
			if (p == null)
				return null;
			switch (operation)
			{
				case "DiaryEntriesLoad":
				{
					String from = q.getOrDefault("datefrom", ""), to = q.getOrDefault("dateto", "9999"), tag = q.getOrDefault("tag", "").toLowerCase();
					StringBuilder s = new StringBuilder();
					for (Map<String, String> e : sorted(p.entries))
						if (e.get("measureddate").compareTo(from) >= 0 && e.get("measureddate").compareTo(to) <= 0 && e.get("commentary").toLowerCase().contains(tag))
							s.append(element("diaryentry", e, ENTRY));
					return s.toString();
				}
				case "DiaryEntrySave":
				{
					Integer id = entrySave(p, q);
					return id == null ? null : element("diaryentryid", "" + id);
				}
				case "DiaryEntryDelete":
					return p.entries.remove(Integer.parseInt(q.get("diaryentryid"))) == null ? null : "";
				case "MenstruationEntriesLoad":
				{
					StringBuilder s = new StringBuilder();
					for (Map<String, String> e : p.cycles.values())
						s.append(element("menstruationentry", e, "menstruationentryid", "measureddate"));
					return s.toString();
				}
				case "MenstruationEntrySave":
				{
					int id = q.containsKey("menstruationentryid") ? Integer.parseInt(q.get("menstruationentryid")) : nextId++;
					if (q.containsKey("menstruationentryid") && !p.cycles.containsKey(id))
						return null;
					String date = LocalDate.of(num(q, "year").intValue(), num(q, "month").intValue(), num(q, "day").intValue()).toString();
					p.cycles.put(id, map("menstruationentryid", "" + id, "measureddate", date));
					return element("menstruationentryid", "" + id);
				}
				case "MenstruationEntryDelete":
					return p.cycles.remove(Integer.parseInt(q.get("menstruationentryid"))) == null ? null : "";
				case "NewsEntriesLoad":
				{
					int after = Integer.parseInt(q.getOrDefault("newsid", "0"));
					List<Map<String, String>> all = new ArrayList<>(news);
					all.addAll(p.questions);
					StringBuilder s = new StringBuilder();
					for (Map<String, String> n : all)
						if (Integer.parseInt(n.get("newsid")) > after)
							s.append(element("newsentry", n, NEWS));
					return s.toString();
				}
				case "FeedbackSave":
				{
					String uuid = q.getOrDefault("uuid", "").isEmpty() ? UUID.randomUUID().toString() : q.get("uuid");
					Map<String, String> n = map("newsid", "" + nextId++, "newsuuid", uuid, "newsdate", LocalDate.now().toString(),
						"newstext", q.getOrDefault("text", ""), "newstypeid", q.getOrDefault("newstypeid", "1"));
					p.questions.add(n);
					return element("newsid", n.get("newsid"));
				}
				case "DiagramPositionMax":
				{
					int z = Math.max(1, num(q, "z").intValue());
					long days = 0;
					for (Map<String, String> e : p.entries.values())
						days = Math.max(days, ChronoUnit.DAYS.between(LocalDate.parse(e.get("measureddate")), LocalDate.now()));
					return element("positionmax", "" + days / z);
				}
				default:
					return null;
			}
		}
		catch (RuntimeException e)
		{
			System.out.println(operation + ": " + e);
			return null;
		}
	}

	static String logon(Map<String, String> q)
	{
		Person p = persons.get(q.getOrDefault("username", "").toLowerCase());
		if (p == null || !p.data.get("password").equals(q.get("password")))
			return null;
		byte[] token = new byte[16];
		random.nextBytes(token);
		String identity = String.format("%032x", new java.math.BigInteger(1, token));
		identities.put(identity, p);
		StringBuilder s = new StringBuilder(element("identity", identity));
		for (String key : LOGON)
			s.append(element(key, p.data.getOrDefault(key, "")));
		for (int h = 0; h < 24; h++)
			for (String key : HOURLY)
				s.append(element(key + h, p.data.getOrDefault(key + h, p.data.getOrDefault(key, ""))));
		for (String key : new String[] { "ac0", "ac1", "ac2", "ac3", "iobwzid", "iobdur" })
			s.append(element(key, p.data.getOrDefault(key, "")));
		return s.toString();
	}

	// stores or updates an entry from the save parameters, all units filled in; null for an unknown id
	static Integer entrySave(Person p, Map<String, String> q)
	{
		int id = q.containsKey("diaryentryid") ? Integer.parseInt(q.get("diaryentryid")) : nextId++;
		Map<String, String> old = p.entries.get(id);
		if (q.containsKey("diaryentryid") && old == null)
			return null;
		LocalDateTime t = LocalDateTime.of(num(q, "year").intValue(), num(q, "month").intValue(), num(q, "day").intValue(), num(q, "hour").intValue(), num(q, "minute").intValue());
		double mgdl = q.containsKey("glucosemmoll") ? num(q, "glucosemmoll") / MMOLL : num(q, "glucosemgdl");
		double gram = q.containsKey("carbohydrategram12") ? num(q, "carbohydrategram12") * 12 : q.containsKey("carbohydrategram10") ? num(q, "carbohydrategram10") * 10 : num(q, "carbohydrategram1");
		Map<String, String> e = map("diaryentryid", "" + id, "measureddate", t.toLocalDate().toString(), "measuredtime", t.format(DateTimeFormatter.ofPattern("HH:mm")),
			"glucosemgdl", decimal(mgdl), "glucosemmoll", decimal(q.containsKey("glucosemmoll") ? num(q, "glucosemmoll") : mgdl * MMOLL),
			"carbohydrategram1", decimal(gram), "carbohydrategram10", decimal(gram / 10), "carbohydrategram12", decimal(gram / 12),
			"insulinpercarbohydratefactorgr", decimal(num(q, "insulinpercarbohydratenorm")), "scaleactivityid", "" + num(q, "scaleactivityid").intValue(),
			"insulinrapid", decimal(num(q, "insulinrapid")), "insulinrapidadjustment", decimal(num(q, "insulinrapidadjustment")),
			"insulinbasal", decimal(num(q, "insulinbasal")), "insulinbasal2", decimal(num(q, "insulinbasal2")), "tablet", decimal(num(q, "tablet")),
			"waittime", "" + num(q, "waittime").intValue(), "commentary", q.getOrDefault("commentary", ""),
			"photo", q.containsKey("photo") || old != null && old.get("photo").equals("1") ? "1" : "0");
		for (String name : NAMES)
			e.put(name, p.data.getOrDefault(name, ""));
		p.entries.put(id, e);
		return id;
	}

	// the photo receiver: multipart field FileData named Image.DiaryEntryId.<id>.jpg
	static String photo(HttpExchange x) throws Exception
	{
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
		if (!x.getRequestMethod().equals("POST") || !b.find())
			return null;
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + b.group(1))))
		{
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"FileData\"; filename=\"Image\\.DiaryEntryId\\.(\\d+)\\.jpg\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (!m.find())
				continue;
			int id = Integer.parseInt(m.group(1));
			for (Person p : persons.values())
				if (p.entries.containsKey(id))
				{
					byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					photos.put(id, data);
					p.entries.get(id).put("photo", "1");
					return element("diaryentryid", "" + id) + element("size", "" + data.length);
				}
		}
		return null;
	}

	// the food search: "carbohydrates in [amount] <food>" or "[amount] <food>", amount in g, kg, oz or servings
	static String search(String input)
	{
		String text = input.trim().toLowerCase().replaceAll("\\s+", " ");
		boolean carbohydrates = text.startsWith("carbohydrates in ");
		text = carbohydrates ? text.substring(17) : text;
		String food = null;
		for (String name : foods.keySet())
			if (Pattern.compile("\\b" + Pattern.quote(name) + "(e?s)?\\b").matcher(text).find() && (food == null || name.length() > food.length()))
				food = name;
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><queryresult success=\"" + (food != null) + "\" numpods=\"" + (food == null ? 0 : 3) + "\">");
		if (food != null)
		{
			double[] f = foods.get(food);
			Matcher m = Pattern.compile("^(\\d+(?:[.,]\\d+)?) ?(g|grams?|ml|kg|l|oz|ounces?)?\\b").matcher(text);
			boolean found = m.find();
			double amount = found ? Double.parseDouble(m.group(1).replace(',', '.')) : 1;
			String unit = found && m.group(2) != null ? m.group(2) : "";
			double gram = amount * (unit.isEmpty() ? f[1] : unit.equals("kg") || unit.equals("l") ? 1000 : unit.startsWith("o") ? 28.35 : 1);
			double carbohydrate = gram * f[0] / 100;
			s.append(pod("Input", food + " | amount " + decimal1(gram) + " g" + (unit.isEmpty() ? " (" + decimal1(amount) + " x " + decimal1(f[1]) + " g)" : "") + (carbohydrates ? " | total carbohydrates" : "")));
			s.append(pod("Result", decimal1(carbohydrate) + " g"));
			s.append(pod("NutritionLabelSingle:ExpandedFoodData", "serving size " + decimal1(gram) + " g\ntotal carbohydrates " + decimal1(carbohydrate)
				+ " g\ncarbohydrates per 100 g " + decimal1(f[0]) + " g\nstandard serving " + decimal1(f[1]) + " g"));
		}
		return s.append("</queryresult>").toString();
	}

	static String pod(String id, String text)
	{
		return "<pod title=\"" + id + "\" id=\"" + id + "\"><subpod title=\"\"><plaintext>" + escape(text) + "</plaintext></subpod></pod>";
	}

	// SMOimage.dll: a PNG of the z days ending position windows back. Operation 1 (or GlucoseProportion) draws the
	// share below, in and above range, 2 and 3 carbohydrate and insulin per day, any other the glucose curve over
	// the meals' carbohydrate
	static byte[] image(Person p, Map<String, String> q) throws Exception
	{
		int w = num(q, "width").intValue(), h = num(q, "height").intValue(), z = Math.max(1, num(q, "z").intValue());
		LocalDate end = LocalDate.now().minusDays((long) z * num(q, "position").intValue()), start = end.minusDays(z - 1);
		List<Map<String, String>> in = new ArrayList<>();
		for (Map<String, String> e : sorted(p.entries))
			if (!LocalDate.parse(e.get("measureddate")).isBefore(start) && !LocalDate.parse(e.get("measureddate")).isAfter(end))
				in.add(0, e);
		boolean mmoll = "2".equals(p.data.get("scaleglucoseid"));
		String unit = mmoll ? "mmol/l" : "mg/dl";
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		int fs = Math.max(9, Math.min(w, h) / 20);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fs));
		g.setColor(Color.DARK_GRAY);
		String operation = q.getOrDefault("operation", "");
		if (operation.toLowerCase().contains("proportion") || operation.equals("1"))
		{
			int[] n = new int[3];
			for (Map<String, String> e : in)
			{
				double mgdl = num(e, "glucosemgdl");
				if (mgdl > 0)
					n[mgdl < 70 ? 0 : mgdl <= 180 ? 1 : 2]++;
			}
			int total = n[0] + n[1] + n[2];
			String[] label = mmoll ? new String[] { "< 3.9", "3.9-10", "> 10" } : new String[] { "< 70", "70-180", "> 180" };
			Color[] color = { new Color(0xC62828), new Color(0x2E7D32), new Color(0xEF6C00) };
			g.drawString("Glucose " + unit + ", " + total + " values", fs / 2, fs + 2);
			g.drawString(start + " - " + end, fs / 2, 2 * fs + 4);
			int top = 4 * fs, bottom = h - 2 * fs, slot = w / 3;
			for (int i = 0; i < 3; i++)
			{
				int bar = total == 0 ? 0 : (bottom - top) * n[i] / total;
				g.setColor(color[i]);
				g.fillRect(i * slot + slot / 6, bottom - bar, slot * 2 / 3, bar);
				g.setColor(Color.DARK_GRAY);
				g.drawString(total == 0 ? "-" : Math.round(100.0 * n[i] / total) + "%", i * slot + slot / 6, bottom - bar - 3);
				g.drawString(label[i], i * slot + slot / 6, h - fs / 2);
			}
		}
		else
		{
			boolean daily = operation.equals("2") || operation.equals("3"), insulin = operation.equals("3");
			int left = 3 * fs, right = w - fs / 2, top = 2 * fs + 4, bottom = h - fs - 6;
			double[] day = new double[z];
			double max = daily ? 20 : 300, carbohydrateMax = 100, span = (double) z * 24 * 60;
			for (Map<String, String> e : in)
			{
				int d = (int) ChronoUnit.DAYS.between(start, LocalDate.parse(e.get("measureddate")));
				day[d] += insulin ? num(e, "insulinrapid") + num(e, "insulinrapidadjustment") + num(e, "insulinbasal") + num(e, "insulinbasal2") : num(e, "carbohydrategram1");
				max = daily ? Math.max(max, Math.ceil(day[d] / 20) * 20) : Math.max(max, Math.ceil(num(e, "glucosemgdl") / 100) * 100);
				carbohydrateMax = Math.max(carbohydrateMax, num(e, "carbohydrategram1"));
			}
			g.drawString(daily ? insulin ? "Insulin units per day" : "Carbohydrate g per day" : "Glucose " + unit + ", carbohydrate g", fs / 2, fs + 2);
			if (!daily)
			{
				g.setColor(new Color(0xE8F5E9));
				g.fillRect(left, y(180, max, top, bottom), right - left, y(70, max, top, bottom) - y(180, max, top, bottom));
			}
			for (int i = 0; i <= 4; i++)
			{
				int y = y(max * i / 4, max, top, bottom);
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(left, y, right, y);
				g.setColor(Color.DARK_GRAY);
				g.drawString(decimal1(max * i / 4 * (mmoll && !daily ? MMOLL : 1)), 2, y + fs / 3);
			}
			g.drawString(start.toString(), left, h - 4);
			g.drawString(end.toString(), right - g.getFontMetrics().stringWidth(end.toString()), h - 4);
			for (int d = 0; daily && d < z; d++)
			{
				int x0 = left + (right - left) * d / z, x1 = left + (right - left) * (d + 1) / z, y = y(day[d], max, top, bottom);
				g.setColor(new Color(insulin ? 0x6A1B9A : 0x42A5F5));
				g.fillRect(x0 + (x1 - x0) / 6, y, Math.max(1, (x1 - x0) * 2 / 3), bottom - y);
			}
			int px = -1, py = -1;
			g.setStroke(new BasicStroke(Math.max(1, fs / 8f)));
			for (Map<String, String> e : daily ? new ArrayList<Map<String, String>>() : in)
			{
				LocalDateTime t = LocalDateTime.parse(e.get("measureddate") + "T" + e.get("measuredtime"));
				int x = left + (int) ((right - left) * ChronoUnit.MINUTES.between(start.atStartOfDay(), t) / span);
				double gram = num(e, "carbohydrategram1"), mgdl = num(e, "glucosemgdl");
				if (gram > 0)
				{
					int bar = (int) ((bottom - top) / 3.0 * gram / carbohydrateMax);
					g.setColor(new Color(0x90CAF9));
					g.fillRect(x - 2, bottom - bar, 5, bar);
				}
				if (mgdl > 0)
				{
					int y = y(mgdl, max, top, bottom);
					g.setColor(new Color(0x1565C0));
					if (px >= 0)
						g.drawLine(px, py, x, y);
					g.fillOval(x - 3, y - 3, 7, 7);
					px = x;
					py = y;
				}
			}
			g.setColor(Color.GRAY);
			g.drawRect(left, top, right - left, bottom - top);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static int y(double mgdl, double max, int top, int bottom)
	{
		return bottom - (int) ((bottom - top) * mgdl / max);
	}

	static List<Map<String, String>> sorted(Map<Integer, Map<String, String>> entries)
	{
		List<Map<String, String>> list = new ArrayList<>(entries.values());
		list.sort((a, b) -> (b.get("measureddate") + b.get("measuredtime")).compareTo(a.get("measureddate") + a.get("measuredtime")));
		return list;
	}

	static Map<String, String> map(String... pairs)
	{
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	static Double num(Map<String, String> q, String key)
	{
		String value = q.getOrDefault(key, "");
		return value.isEmpty() ? 0.0 : Double.parseDouble(value);
	}

	static String decimal(double value)
	{
		return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String decimal1(double value)
	{
		return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String element(String name, String text)
	{
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	static String element(String name, Map<String, String> values, String... children)
	{
		StringBuilder s = new StringBuilder("<" + name + ">");
		for (String child : children)
			s.append(element(child, values.get(child)));
		return s.append("</" + name + ">").toString();
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
