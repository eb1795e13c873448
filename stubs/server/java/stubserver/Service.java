/*
 * Stand-in for the remote web service (part of stubs/server): its state and its 29 endpoints,
 * as the app's WebServiceHelper calls them (see shared notes server-protocol.md). Replies are the
 * app's own response classes written with Simple XML; application errors are HTTP 200 with an
 * ErrorCode and a FaultMessage.
 */
package stubserver;

import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigDTO;
import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigSummary;
import com.vellevan.collectlibrary.requests.DeviceRegistrationInfoResponse;
import com.vellevan.collectlibrary.requests.DeviceRegistrationResponse;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.EMediaType;
import com.vellevan.collectlibrary.requests.ExecuteReportResponse;
import com.vellevan.collectlibrary.requests.FilterTableResponse;
import com.vellevan.collectlibrary.requests.GRTBaseResponse;
import com.vellevan.collectlibrary.requests.GetAssessmentDataResponse;
import com.vellevan.collectlibrary.requests.GetAssessmentDefinitionResponse;
import com.vellevan.collectlibrary.requests.GetAvailableDataSources;
import com.vellevan.collectlibrary.requests.GetDocumentNamesResponse;
import com.vellevan.collectlibrary.requests.GetExtendedReferenceTablesResponse;
import com.vellevan.collectlibrary.requests.GetMessageResponse;
import com.vellevan.collectlibrary.requests.GetProgramDataResponse;
import com.vellevan.collectlibrary.requests.GetProgramsResponse;
import com.vellevan.collectlibrary.requests.GetQuestionNamesResponse;
import com.vellevan.collectlibrary.requests.GetReportResponse;
import com.vellevan.collectlibrary.requests.GetSectorsResponse;
import com.vellevan.collectlibrary.requests.GetSlotBindingsResponse;
import com.vellevan.collectlibrary.requests.NotificationInfoResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentDataResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentMediaAnswerPortionResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentMediaPortionResponse;
import com.vellevan.collectlibrary.requests.PostMessageResponse;
import com.vellevan.collectlibrary.requests.SendAlertResponse;
import com.vellevan.rdmscollect.objects.AMDTO;
import com.vellevan.rdmscollect.objects.DeviceMobileDTO;
import com.vellevan.rdmscollect.objects.LocationMobileDTO;
import com.vellevan.rdmscollect.objects.MapServiceMobileDTO;
import com.vellevan.rdmscollect.objects.MessageDTO;
import com.vellevan.rdmscollect.objects.OpAreaMobileDTO;
import com.vellevan.rdmscollect.objects.ProgramMobileDTO;
import com.vellevan.rdmscollect.objects.ProgramRefreshDTO;
import com.vellevan.rdmscollect.objects.QMDTO;
import com.vellevan.rdmscollect.objects.QuestionNameDTO;
import com.vellevan.rdmscollect.objects.ReportDetailMobileDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.objects.SectorMobileDTO;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Persister;

/**
 * The service. All state is in memory, seeded from seed.xml; every request runs under one lock,
 * so concurrent calls (the app polls from its own thread) see consistent state.
 */
final class Service {

	static final String NIL = new UUID(0, 0).toString();

	/** The fixed format of dates inside FilterTable results. */
	private static final String TABLE_DATE = "MM/dd/yyyy hh:mm:ss a";
	private static final List<String> SERVICES = Arrays.asList(
		"infoservices", "assessmentservices", "queryservices", "reportingservices", "notificationservices");

	/** The columns of each FilterTable table, in lower case. */
	private static final Map<String, List<String>> TABLES = new HashMap<>();

	static {
		TABLES.put("reportheader", Arrays.asList("reportheaderid", "reportheaderguid", "programid", "sectorid", "assessmentid",
			"subject", "opareaid", "locationtypeid", "deviceguid", "dateposted", "status"));
		TABLES.put("account", Arrays.asList("userid", "accountid", "username", "enabled"));
		TABLES.put("user", Arrays.asList("userid", "fname", "lname", "username", "isactive"));
		TABLES.put("checkout", Arrays.asList("checkoutid", "reportheaderguid", "deviceguid", "userid", "datecheckedout",
			"datecheckedin", "refcheckoutstatusid"));
		TABLES.put("device", Arrays.asList("deviceid", "devicename", "deviceguid", "devicetype", "currentprogramid", "enabled",
			"dateupdated"));
	}

	private final Seed seed;
	private final Map<String, Seed.User> users = new HashMap<>();
	private final Map<String, Source> sources = new LinkedHashMap<>();
	private final boolean log = Boolean.getBoolean("stubserver.log");

	/**
	 * An application error: the reply carries this code and message.
	 */
	static final class Fault extends Exception {
		final EGRTErrorCode code;

		Fault(EGRTErrorCode code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * A reply: status, content type and body.
	 */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * One request: the path segments after the service name (URL-decoded, empty ones kept), and
	 * the parameters from "name=value" segments and the query, with lower-case names.
	 */
	private static final class Req {
		String method;
		String service;
		String op = "";
		List<String> seg = new ArrayList<>();
		Map<String, String> p = new HashMap<>();
		byte[] body;
		GRTBaseResponse resp;

		String seg(int i) {
			return i < seg.size() ? seg.get(i) : "";
		}

		String p(String name) {
			return p.get(name);
		}

		<T extends GRTBaseResponse> T reply(Class<T> type) throws Exception {
			T r = type.newInstance();
			resp = r;
			return r;
		}
	}

	private static final class CheckOut {
		int id;
		String report;
		String device;
		int user;
		Date out;
		Date in;
		int status = 1;
	}

	private static final class Media {
		byte[] data;
		String report;
		int question;
		String device;
		Date time;
	}

	private static final class Doc {
		Seed.Document def;
		byte[] template;
		byte[] datasource;
	}

	/**
	 * The state of one data source.
	 */
	private static final class Source {
		String key;
		String label;
		final Map<Integer, ProgramMobileDTO> programs = new LinkedHashMap<>();
		final Map<Integer, ProgramRefreshDTO> programData = new HashMap<>();
		final List<SectorMobileDTO> sectors = new ArrayList<>();
		final Map<Integer, Seed.Assessment> assessments = new LinkedHashMap<>();
		final Map<String, Doc> documents = new LinkedHashMap<>();
		final Map<String, DeviceMobileDTO> devices = new LinkedHashMap<>();
		final Map<String, ReportHeaderMobileDTO> reports = new LinkedHashMap<>();
		final List<CheckOut> checkOuts = new ArrayList<>();
		final Map<String, Media> media = new HashMap<>();
		final Map<String, TreeMap<Integer, byte[]>> portions = new HashMap<>();
		final List<MessageDTO> messages = new ArrayList<>();
		final List<String[]> alerts = new ArrayList<>();
		final Map<String, Seed.Pending> pending = new LinkedHashMap<>();
		final List<String[]> refreshes = new ArrayList<>();
		final Map<String, Date> lastSeen = new HashMap<>();
		int nextReportId = 1;
		int nextDetailId = 1;
		int nextDeviceId = 1;
		int nextMessageId = 1;
		int nextCheckOutId = 1;

		CheckOut lock(String report) {
			for (int i = checkOuts.size() - 1; i >= 0; i--) {
				CheckOut c = checkOuts.get(i);
				if (c.report.equals(report) && c.status == 1) {
					return c;
				}
			}
			return null;
		}

		String deviceName(String guid) {
			DeviceMobileDTO d = devices.get(guid);
			return d == null ? guid : d.DeviceName;
		}
	}

	Service(File seedFile, String baseUrl) throws Exception {
		seed = Seed.load(seedFile);
		for (Seed.User u : seed.Users) {
			users.put(u.UserName.toLowerCase(Locale.ROOT), u);
		}
		for (Seed.Source s : seed.DataSources) {
			Source ds = new Source();
			ds.key = s.Key;
			ds.label = s.Label;
			for (ProgramMobileDTO p : s.Programs) {
				ds.programs.put(p.Id, p);
			}
			for (ProgramRefreshDTO d : s.ProgramData) {
				for (MapServiceMobileDTO m : d.MapServices) {
					m.URL = m.URL.replace("{server}", baseUrl);
				}
				ds.programData.put(d.ProgramId, d);
			}
			ds.sectors.addAll(s.Sectors);
			for (Seed.Assessment a : s.Assessments) {
				ds.assessments.put(a.Definition.AssessmentId, a);
			}
			for (Seed.Document d : s.Documents) {
				Doc doc = new Doc();
				doc.def = d;
				doc.template = Documents.docx(d.Paragraphs, d.QrCode);
				doc.datasource = ("<DataSource Name=\"" + d.DatasourceName + "\" Parameters=\"" + d.Params + "\"/>")
					.getBytes(StandardCharsets.UTF_8);
				ds.documents.put(d.Name, doc);
			}
			for (DeviceMobileDTO d : s.Devices) {
				ds.devices.put(d.DeviceGuid, d);
				ds.nextDeviceId = Math.max(ds.nextDeviceId, d.DeviceId + 1);
			}
			for (ReportHeaderMobileDTO r : s.Reports) {
				ds.reports.put(r.ReportHeaderGuid, r);
				ds.nextReportId = Math.max(ds.nextReportId, r.Id + 1);
				for (ReportDetailMobileDTO d : r.Details) {
					ds.nextDetailId = Math.max(ds.nextDetailId, d.Id + 1);
				}
			}
			for (Seed.Media m : s.Media) {
				Media media = new Media();
				media.data = Documents.jpeg(m.Label);
				media.report = m.Report;
				media.question = m.Question;
				media.time = new Date();
				ds.media.put(m.Guid, media);
			}
			for (Seed.Pending p : s.Pending) {
				ds.pending.put(p.Guid, p);
				ReportHeaderMobileDTO r = new ReportHeaderMobileDTO();
				r.Id = ds.nextReportId++;
				r.ReportHeaderGuid = p.Guid;
				r.DeviceGuid = NIL;
				r.ProgramId = p.ProgramId;
				r.SectorId = p.SectorId;
				r.AssessmentId = p.AssessmentId;
				r.Subject = p.Subject;
				r.DateCreated = p.AssignDate;
				r.DateAssessed = p.AssignDate;
				r.DatePosted = null;
				r.isPendingAssessment = true;
				r.setStatus(0L);
				names(ds, r);
				ds.reports.put(p.Guid, r);
			}
			for (MessageDTO m : s.Messages) {
				ds.messages.add(m);
				ds.nextMessageId = Math.max(ds.nextMessageId, m.MessageId + 1);
			}
			sources.put(ds.key, ds);
		}
	}

	/**
	 * Handles one HTTP request.
	 */
	Reply handle(String method, String rawPath, String rawQuery, byte[] body) {
		Req r = new Req();
		r.method = method;
		r.body = body;
		String[] parts = rawPath.split("/", -1);
		int at = -1;
		for (int i = 0; i < parts.length && at < 0; i++) {
			if (SERVICES.contains(parts[i].toLowerCase(Locale.ROOT))) {
				at = i;
			}
		}
		try {
			if (at < 0) {
				return rawPath.startsWith("/arcgis/") ? mapContent(rawPath, rawQuery) : notFound(rawPath);
			}
			r.service = parts[at].toLowerCase(Locale.ROOT);
			for (int i = at + 1; i < parts.length; i++) {
				String s = decode(parts[i]);
				r.seg.add(s);
				param(r, s);
			}
			if (rawQuery != null) {
				for (String q : rawQuery.split("&")) {
					param(r, decode(q));
				}
			}
			r.op = r.seg(0).toLowerCase(Locale.ROOT);
		} catch (Exception e) {
			return notFound(rawPath);
		}
		synchronized (this) {
			Object out;
			try {
				out = dispatch(r);
				if (out == null) {
					return notFound(rawPath);
				}
			} catch (Fault f) {
				out = fault(r, f.code, f.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				out = fault(r, EGRTErrorCode.UnhandledInternalException, "Internal error: " + e);
			}
			if (log) {
				System.err.println("stubserver: " + method + " " + r.service + "/" + r.op + " -> "
					+ (out instanceof GRTBaseResponse ? ((GRTBaseResponse) out).ErrorCode : out instanceof Reply ? ((Reply) out).status : "?"));
			}
			if (out instanceof Reply) {
				return (Reply) out;
			}
			return new Reply(200, "application/xml; charset=utf-8", write((GRTBaseResponse) out));
		}
	}

	private static void param(Req r, String s) {
		int eq = s.indexOf('=');
		if (eq > 0) {
			r.p.put(s.substring(0, eq).toLowerCase(Locale.ROOT), s.substring(eq + 1));
		}
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private Object dispatch(Req r) throws Exception {
		String op = r.op;
		switch (r.service) {
			case "infoservices":
				return op.equals("datasources") ? dataSources(r) : null;
			case "assessmentservices":
				switch (op) {
					case "extendedreferencetables":
						return referenceTables(r);
					case "activatepda":
						return activatePda(r);
					case "deviceregistration":
						return deviceRegistration(r);
					case "programs":
						return programs(r);
					case "programdata":
						return programData(r);
					case "sectors":
						return sectors(r);
					case "assessmentdefinition":
						return assessmentDefinition(r);
					case "slotbindings":
						return slotBindings(r);
					case "questionnames":
						return questionNames(r);
					case "confirmrefresh":
						return confirmRefresh(r);
					case "data":
						return postReport(r);
					case "mediaportion":
						return mediaPortion(r, false);
					case "answermediaportion":
						return mediaPortion(r, true);
					case "image":
						return image(r);
					case "get":
						return getReport(r);
					case "releaselock":
						return releaseLock(r);
					default:
						return null;
				}
			case "queryservices":
				if (op.equals("filtertable")) {
					return filter(r, r.seg(1), false);
				}
				return op.equals("filterbyquestion") ? filter(r, "ReportHeader", true) : null;
			case "reportingservices":
				switch (op) {
					case "get":
						return documentList(r);
					case "getbyname":
						return documentByName(r);
					case "getformdata":
						return formData(r);
					case "executereport":
						return executeReport(r);
					default:
						return null;
				}
			case "notificationservices":
				switch (op) {
					case "notificationinfo":
						return notificationInfo(r);
					case "message":
						return r.method.equals("POST") ? postMessage(r) : getMessage(r);
					case "messageread":
						return messageRead(r);
					case "alert":
						return alert(r);
					default:
						return null;
				}
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Callers, data sources, replies

	private Seed.User user(Req r) throws Fault {
		String name = r.p("user");
		Seed.User u = name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
		if (u == null || !u.Password.equals(r.p("creds")) || !u.Enabled) {
			throw new Fault(EGRTErrorCode.AuthenticationFailure, "Invalid user name or password");
		}
		return u;
	}

	private static List<String> keys(Seed.User u) {
		List<String> keys = new ArrayList<>();
		for (String k : u.DataSources.split(",")) {
			keys.add(k.trim());
		}
		return keys;
	}

	/**
	 * The data source named by dbKey; none, "null" or an empty key means the user's default.
	 */
	private Source source(Req r, Seed.User u) throws Fault {
		String key = r.p("dbkey");
		List<String> keys = keys(u);
		if (key == null || key.isEmpty() || key.equals("null")) {
			key = keys.get(0);
		}
		Source ds = sources.get(key);
		if (ds == null || !keys.contains(key)) {
			throw new Fault(EGRTErrorCode.BadParameter, "Unknown data source: " + key);
		}
		return ds;
	}

	private Source auth(Req r) throws Fault {
		return source(r, user(r));
	}

	private static int num(String s) throws Fault {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new Fault(EGRTErrorCode.BadParameter, "Not a number: " + s);
		}
	}

	private static GRTBaseResponse fault(Req r, EGRTErrorCode code, String message) {
		GRTBaseResponse resp = r.resp != null ? r.resp : new GRTBaseResponse();
		resp.ErrorCode = code;
		resp.FaultID = UUID.randomUUID().toString();
		resp.FaultMessage = message;
		return resp;
	}

	/**
	 * Writes a reply; required lists and strings left unset (on error paths) are sent empty and
	 * "none", and a reply still missing a required element is sent as its base fields.
	 */
	private static byte[] write(GRTBaseResponse resp) {
		if (resp.ErrorCode == null) {
			resp.ErrorCode = EGRTErrorCode.NoError;
			resp.FaultID = NIL;
		}
		try {
			for (Class<?> c = resp.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					Element el = f.getAnnotation(Element.class);
					ElementList list = f.getAnnotation(ElementList.class);
					if (list != null && list.required() && f.get(resp) == null) {
						f.set(resp, new ArrayList<Object>());
					} else if (el != null && el.required() && f.getType() == String.class && f.get(resp) == null) {
						f.set(resp, "none");
					}
				}
			}
			return serialize(resp);
		} catch (Exception e) {
			GRTBaseResponse base = new GRTBaseResponse();
			base.ErrorCode = resp.ErrorCode;
			base.FaultID = resp.FaultID;
			base.FaultMessage = resp.FaultMessage;
			try {
				return serialize(base);
			} catch (Exception e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	private static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		new Persister(new DateMatcher()).write(o, w);
		w.flush();
		return out.toByteArray();
	}

	private static Reply notFound(String path) {
		return new Reply(404, "text/plain", ("No such resource: " + path).getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------------------------
	// InfoServices and reference data

	/** InfoServices/DataSources/user={user}?creds={pw} */
	private Object dataSources(Req r) throws Exception {
		GetAvailableDataSources resp = r.reply(GetAvailableDataSources.class);
		resp.DataSources = new ArrayList<>();
		String name = r.p("user");
		Seed.User u = name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
		if (u == null || !u.Password.equals(r.p("creds"))) {
			resp.FailedConnects = 1;
			throw new Fault(EGRTErrorCode.AuthenticationFailure, "Invalid user name or password");
		}
		if (!u.Enabled) {
			resp.DisabledAccounts = 1;
			return resp;
		}
		for (String key : keys(u)) {
			resp.DataSources.add(key + ":" + sources.get(key).label);
		}
		return resp;
	}

	/** AssessmentServices/ExtendedReferenceTables/dbKey= */
	private Object referenceTables(Req r) throws Exception {
		GetExtendedReferenceTablesResponse resp = r.reply(GetExtendedReferenceTablesResponse.class);
		auth(r);
		resp.SlotTypes = seed.SlotTypes;
		resp.SlotScopes = seed.SlotScopes;
		return resp;
	}

	/** POST AssessmentServices/activatepda?dbKey=&user=&creds= */
	private Object activatePda(Req r) throws Exception {
		DeviceRegistrationResponse resp = r.reply(DeviceRegistrationResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		org.w3c.dom.Element dev = Xml.child(Xml.parse(r.body), "Device");
		if (dev == null) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "Device missing");
		}
		DeviceMobileDTO in = Xml.fill(new DeviceMobileDTO(), dev);
		if (in.DeviceGuid == null || in.DeviceGuid.trim().isEmpty()) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "DeviceGuid missing");
		}
		DeviceMobileDTO old = ds.devices.get(in.DeviceGuid);
		if (in.DeviceName != null && !in.DeviceName.isEmpty()) {
			for (DeviceMobileDTO d : ds.devices.values()) {
				if (!d.DeviceGuid.equals(in.DeviceGuid) && d.DeviceName.equalsIgnoreCase(in.DeviceName)) {
					throw new Fault(EGRTErrorCode.DataAlreadyPresent, "Device name in use by another device");
				}
			}
		} else {
			in.DeviceName = old != null ? old.DeviceName : in.DeviceGuid;
		}
		Date now = new Date();
		in.DeviceId = old != null ? old.DeviceId : ds.nextDeviceId++;
		in.DateCreated = old != null ? old.DateCreated : now;
		in.DateUpdated = now;
		in.LastUserID = u.UserID;
		in.CurrentProgramId = old != null ? old.CurrentProgramId : in.CurrentProgramId;
		in.DeviceType = nonEmpty(in.DeviceType, "unknown");
		in.RDMSVersion = nonEmpty(in.RDMSVersion, "unknown");
		in.isActive = true;
		ds.devices.put(in.DeviceGuid, in);
		resp.Registered = true;
		return resp;
	}

	/** AssessmentServices/DeviceRegistration/{deviceName}/dbKey= */
	private Object deviceRegistration(Req r) throws Exception {
		DeviceRegistrationInfoResponse resp = r.reply(DeviceRegistrationInfoResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		String name = r.seg(1);
		for (DeviceMobileDTO d : ds.devices.values()) {
			if (d.DeviceName.equalsIgnoreCase(name)) {
				d.LastUserID = u.UserID;
				d.DateUpdated = new Date();
				resp.RegistrationData = d;
				return resp;
			}
		}
		throw new Fault(EGRTErrorCode.BadParameter, "No device is registered as " + name);
	}

	/** AssessmentServices/Programs/dbKey= */
	private Object programs(Req r) throws Exception {
		GetProgramsResponse resp = r.reply(GetProgramsResponse.class);
		resp.Programs = new ArrayList<>(auth(r).programs.values());
		return resp;
	}

	private static ProgramMobileDTO program(Source ds, String id) throws Fault {
		ProgramMobileDTO p = ds.programs.get(num(id));
		if (p == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Unknown program " + id);
		}
		return p;
	}

	/** AssessmentServices/ProgramData/{programId}/dbKey= */
	private Object programData(Req r) throws Exception {
		GetProgramDataResponse resp = r.reply(GetProgramDataResponse.class);
		Source ds = auth(r);
		resp.ProgramData = ds.programData.get(program(ds, r.seg(1)).Id);
		if (resp.ProgramData == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "No data for program " + r.seg(1));
		}
		return resp;
	}

	/** AssessmentServices/Sectors/{programId}/dbKey= */
	private Object sectors(Req r) throws Exception {
		GetSectorsResponse resp = r.reply(GetSectorsResponse.class);
		Source ds = auth(r);
		int pid = program(ds, r.seg(1)).Id;
		resp.Sectors = new ArrayList<>();
		for (SectorMobileDTO s : ds.sectors) {
			if (s.ProgramId == pid) {
				resp.Sectors.add(s);
			}
		}
		return resp;
	}

	private static Seed.Assessment assessment(Source ds, String id) throws Fault {
		Seed.Assessment a = ds.assessments.get(num(id));
		if (a == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Unknown assessment " + id);
		}
		return a;
	}

	/** AssessmentServices/AssessmentDefinition/{assessmentId}/dbKey= */
	private Object assessmentDefinition(Req r) throws Exception {
		GetAssessmentDefinitionResponse resp = r.reply(GetAssessmentDefinitionResponse.class);
		resp.Assessment = assessment(auth(r), r.seg(1)).Definition;
		return resp;
	}

	/** AssessmentServices/SlotBindings/{assessmentId}/dbKey= */
	private Object slotBindings(Req r) throws Exception {
		GetSlotBindingsResponse resp = r.reply(GetSlotBindingsResponse.class);
		resp.SlotBindings = assessment(auth(r), r.seg(1)).SlotBindings;
		return resp;
	}

	/** AssessmentServices/QuestionNames/{assessmentId}/dbKey= */
	private Object questionNames(Req r) throws Exception {
		GetQuestionNamesResponse resp = r.reply(GetQuestionNamesResponse.class);
		resp.QuestionNames = assessment(auth(r), r.seg(1)).QuestionNames;
		return resp;
	}

	/** PUT AssessmentServices/ConfirmRefresh/{deviceGuid}/{programId}/{appVersion}/dbKey= */
	private Object confirmRefresh(Req r) throws Exception {
		GRTBaseResponse resp = r.reply(GRTBaseResponse.class);
		Source ds = auth(r);
		ProgramMobileDTO p = program(ds, r.seg(2));
		Date now = new Date();
		DeviceMobileDTO d = ds.devices.get(r.seg(1));
		if (d != null) {
			d.CurrentProgramId = p.Id;
			d.LastRefresh = now;
			d.DateUpdated = now;
			d.RDMSVersion = nonEmpty(r.seg(3), d.RDMSVersion);
		}
		ds.refreshes.add(new String[] {r.seg(1), Integer.toString(p.Id), r.seg(3), Xml.date(now)});
		return resp;
	}

	// ---------------------------------------------------------------------------------------
	// Reports, images, locks

	/** POST AssessmentServices/data/keeplock={b}?dbKey=&user=&creds= */
	private Object postReport(Req r) throws Exception {
		PostAssessmentDataResponse resp = r.reply(PostAssessmentDataResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		org.w3c.dom.Element root = Xml.parse(r.body);
		org.w3c.dom.Element h = Xml.child(root, "ReportHeader");
		if (h == null) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "ReportHeader missing");
		}
		ReportHeaderMobileDTO in = Xml.fill(new ReportHeaderMobileDTO(), h);
		String guid = in.ReportHeaderGuid;
		if (guid == null || guid.trim().isEmpty()) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "ReportHeaderGuid missing");
		}
		String dev = nonEmpty(in.DeviceGuid, nonEmpty(Xml.text(root, "SenderId"), ""));
		CheckOut lock = ds.lock(guid);
		if (lock != null && !lock.device.equals(dev)) {
			throw new Fault(EGRTErrorCode.RequestDenied, "Already Locked by device " + ds.deviceName(lock.device));
		}
		ReportHeaderMobileDTO st = ds.reports.get(guid);
		resp.NewAssessment = st == null;
		if (st == null) {
			st = new ReportHeaderMobileDTO();
			st.Id = ds.nextReportId++;
			st.ReportHeaderGuid = guid;
			ds.reports.put(guid, st);
		}
		boolean archived = st.Status != null && (st.getStatus() & 8L) != 0;
		Date now = new Date();
		st.DeviceGuid = nonEmpty(dev, NIL);
		DeviceMobileDTO d = ds.devices.get(dev);
		st.DeviceId = d == null ? 0 : d.DeviceId;
		st.ProgramId = in.ProgramId;
		st.SectorId = in.SectorId;
		st.AssessmentId = in.AssessmentId;
		st.GPSMGRS = in.GPSMGRS;
		st.Subject = in.Subject;
		st.GPSLat = in.GPSLat;
		st.GPSLon = in.GPSLon;
		st.OpAreaId = in.OpAreaId;
		st.LocationTypeId = in.LocationTypeId;
		st.DateAssessed = in.DateAssessed;
		st.DateCreated = in.DateCreated;
		st.DateUpdated = now;
		st.DatePosted = now;
		st.isComplete = in.isComplete;
		st.isPendingAssessment = false;
		st.LastSendError = null;
		st.ImageFiles = baseNames(in.ImageFiles);
		st.setStatus(archived ? 264L : 256L);
		names(ds, st);
		for (ReportDetailMobileDTO det : in.Details) {
			ReportDetailMobileDTO old = null;
			for (ReportDetailMobileDTO s : st.Details) {
				if (s.QuestionId == det.QuestionId) {
					old = s;
				}
			}
			if (det.AnswerText == null || det.AnswerText.isEmpty()) {
				st.Details.remove(old);
			} else if (old == null) {
				ReportDetailMobileDTO n = new ReportDetailMobileDTO();
				n.Id = ds.nextDetailId++;
				n.QuestionId = det.QuestionId;
				n.AnswerText = det.AnswerText;
				n.Note = det.Note;
				n.ReportHeaderGuid = guid;
				n.ReportHeaderId = st.Id;
				st.Details.add(n);
				resp.NewDetails++;
			} else if (!det.AnswerText.equals(old.AnswerText) || (det.Note != null && !det.Note.equals(old.Note))) {
				old.AnswerText = det.AnswerText;
				if (det.Note != null) {
					old.Note = det.Note;
				}
				resp.ChangedDetails++;
			}
		}
		if ("true".equalsIgnoreCase(r.p("keeplock"))) {
			if (lock == null) {
				addLock(ds, guid, dev, u.UserID);
			}
		} else {
			if (lock != null) {
				lock.status = 2;
				lock.in = now;
			}
			ds.pending.remove(guid);
		}
		resp.ReportHeaderGuid = guid;
		resp.AssessmentId = st.AssessmentId;
		resp.DetailCount = st.Details.size();
		resp.Receiver = "server";
		resp.Sender = nonEmpty(dev, "unknown");
		return resp;
	}

	private static void addLock(Source ds, String guid, String dev, int user) {
		CheckOut c = new CheckOut();
		c.id = ds.nextCheckOutId++;
		c.report = guid;
		c.device = dev;
		c.user = user;
		c.out = new Date();
		ds.checkOuts.add(c);
	}

	/**
	 * Fills ProgramName and AssessmentName from the reference data.
	 */
	private static void names(Source ds, ReportHeaderMobileDTO h) {
		ProgramMobileDTO p = ds.programs.get(h.ProgramId);
		Seed.Assessment a = ds.assessments.get(h.AssessmentId);
		h.ProgramName = p == null ? h.ProgramName : p.Name;
		h.AssessmentName = a == null ? h.AssessmentName : a.Definition.Assessment.Name;
	}

	/**
	 * "/sdcard/x/a.jpg;/sdcard/x/b.jpg;" becomes "a.jpg;b.jpg;": the device's paths mean nothing
	 * to other devices, the base name is the media GUID.
	 */
	private static String baseNames(String files) {
		if (files == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String f : files.split(";")) {
			if (!f.isEmpty()) {
				sb.append(new File(f).getName()).append(';');
			}
		}
		return sb.toString();
	}

	/**
	 * POST AssessmentServices/mediaportion/{pid}/{sid}/{aid}/{reportGuid}/Image/{mediaGuid}/{deviceGuid}/keeplock=/sequence=/count=
	 * and answermediaportion, with the question id after the assessment id.
	 */
	private Object mediaPortion(Req r, boolean answer) throws Exception {
		PostAssessmentMediaPortionResponse resp = answer
			? r.reply(PostAssessmentMediaAnswerPortionResponse.class)
			: r.reply(PostAssessmentMediaPortionResponse.class);
		Source ds = auth(r);
		int shift = answer ? 1 : 0;
		String report = r.seg(4 + shift);
		String mediaGuid = r.seg(6 + shift);
		String dev = r.seg(7 + shift);
		int question = answer ? num(r.seg(4)) : 0;
		int seq = num(nonEmpty(r.p("sequence"), "x"));
		int count = num(nonEmpty(r.p("count"), "x"));
		resp.ReportHeaderGuid = report;
		resp.MediaGuid = mediaGuid;
		resp.MediaType = EMediaType.Image;
		resp.PortionSequence = seq;
		resp.PortionCount = count;
		resp.Receiver = "server";
		resp.Sender = nonEmpty(dev, "unknown");
		if (answer) {
			((PostAssessmentMediaAnswerPortionResponse) resp).QuestionId = question;
		}
		ReportHeaderMobileDTO h = ds.reports.get(report);
		if (h == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Report not found: " + report);
		}
		resp.AssessmentId = h.AssessmentId;
		if (mediaGuid.isEmpty() || seq < 1 || seq > count) {
			throw new Fault(EGRTErrorCode.BadParameter, "Bad portion " + seq + " of " + count + " for " + mediaGuid);
		}
		TreeMap<Integer, byte[]> parts = ds.portions.get(mediaGuid);
		if (parts == null) {
			parts = new TreeMap<>();
			ds.portions.put(mediaGuid, parts);
		}
		parts.put(seq, r.body);
		if (parts.size() == count && parts.lastKey() == count) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] b : parts.values()) {
				all.write(b, 0, b.length);
			}
			byte[] data = all.toByteArray();
			// the app sends each file with one extra 0 byte at its end
			if (data.length > 0 && data[data.length - 1] == 0) {
				data = Arrays.copyOf(data, data.length - 1);
			}
			Media m = new Media();
			m.data = data;
			m.report = report;
			m.question = question;
			m.device = dev;
			m.time = new Date();
			ds.media.put(mediaGuid, m);
			ds.portions.remove(mediaGuid);
		}
		for (Media m : ds.media.values()) {
			if (m.report.equals(report)) {
				resp.MediaCount++;
			}
		}
		return resp;
	}

	/**
	 * GET AssessmentServices/image/{mediaGuid}/dbKey= and image/{mediaGuid}/{w}x{h}/preserveaspect={b}.
	 * Raw bytes; a wrong caller gets 403 and an unknown image 404.
	 */
	private Object image(Req r) throws Exception {
		Source ds;
		try {
			ds = auth(r);
		} catch (Fault f) {
			return new Reply(403, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
		}
		String guid = r.seg(1);
		Media m = ds.media.get(guid.contains(".") ? guid.substring(0, guid.lastIndexOf('.')) : guid);
		if (m == null) {
			return notFound("image " + guid);
		}
		String size = r.seg(2);
		if (size.matches("\\d+x\\d+")) {
			String[] wh = size.split("x");
			byte[] thumb = Documents.thumbnail(m.data, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
				!"false".equalsIgnoreCase(r.p("preserveaspect")));
			return new Reply(200, Documents.imageType(thumb), thumb);
		}
		return new Reply(200, Documents.imageType(m.data), m.data);
	}

	/** GET AssessmentServices/Get/{reportGuid}/lock={b}?device=&dbKey=&user=&creds= */
	private Object getReport(Req r) throws Exception {
		GetAssessmentDataResponse resp = r.reply(GetAssessmentDataResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		String guid = r.seg(1);
		ReportHeaderMobileDTO h = ds.reports.get(guid);
		if (h == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Report not found: " + guid);
		}
		if ("true".equalsIgnoreCase(r.p("lock"))) {
			String dev = nonEmpty(r.p("device"), "");
			CheckOut lock = ds.lock(guid);
			if (lock != null && !lock.device.equals(dev)) {
				throw new Fault(EGRTErrorCode.RequestDenied, "Already Locked by device " + ds.deviceName(lock.device));
			}
			if ((h.getStatus() & 8L) != 0) {
				throw new Fault(EGRTErrorCode.RequestDenied, "Archived report cannot be checked out");
			}
			if (lock == null) {
				addLock(ds, guid, dev, u.UserID);
			} else {
				lock.out = new Date();
			}
		}
		resp.Assessment = h;
		return resp;
	}

	/** PUT AssessmentServices/ReleaseLock/{reportGuid}/device={deviceGuid}?dbKey=&user=&creds= */
	private Object releaseLock(Req r) throws Exception {
		GRTBaseResponse resp = r.reply(GRTBaseResponse.class);
		Source ds = auth(r);
		String guid = r.seg(1);
		if (!ds.reports.containsKey(guid)) {
			throw new Fault(EGRTErrorCode.BadParameter, "Report not found: " + guid);
		}
		CheckOut lock = ds.lock(guid);
		if (lock == null) {
			throw new Fault(EGRTErrorCode.OperationFailed, "Invalid checkout state: Not Locked");
		}
		if (!lock.device.equals(nonEmpty(r.p("device"), ""))) {
			throw new Fault(EGRTErrorCode.RequestDenied, "Locked by another device: " + ds.deviceName(lock.device));
		}
		lock.status = 2;
		lock.in = new Date();
		return resp;
	}

	// ---------------------------------------------------------------------------------------
	// QueryServices

	/**
	 * POST QueryServices/FilterTable/{table}/dbKey= and FilterByQuestion. Results are
	 * column-major: each column's name, then its value in every row; RowCount is rows + 1, or 0
	 * with empty Results when nothing matches.
	 */
	private Object filter(Req r, String table, boolean byQuestion) throws Exception {
		FilterTableResponse resp = r.reply(FilterTableResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		org.w3c.dom.Element req = Xml.parse(r.body);
		List<String> columns = Xml.strings(req, "ResponseColumns");
		List<String> names = Xml.strings(req, "FilterColumnNames");
		List<String> values = Xml.strings(req, "FilterColumnValues");
		List<String> ops = Xml.strings(req, "FilterColumnOperators");
		if (names.size() != values.size() || names.size() != ops.size()) {
			throw new Fault(EGRTErrorCode.BadParameter, "Filter lists differ in length");
		}
		List<String> known = TABLES.get(table.toLowerCase(Locale.ROOT));
		if (known == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Unknown table " + table);
		}
		String question = null;
		String answer = null;
		for (int i = names.size() - 1; byQuestion && i >= 0; i--) {
			if (names.get(i).equalsIgnoreCase("QuestionID")) {
				question = values.remove(i);
				names.remove(i);
				ops.remove(i);
			} else if (names.get(i).equalsIgnoreCase("AnswerText")) {
				answer = values.remove(i);
				names.remove(i);
				ops.remove(i);
			}
		}
		if (byQuestion && (question == null || answer == null)) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "QuestionID and AnswerText are needed");
		}
		List<String> all = new ArrayList<>(names);
		all.addAll(columns);
		all.add(nonEmpty(Xml.text(req, "OrderBycolumn"), known.get(0)));
		for (String c : all) {
			if (!known.contains(c.toLowerCase(Locale.ROOT))) {
				throw new Fault(EGRTErrorCode.BadParameter, "Unknown column " + c + " in " + table);
			}
		}
		resp.Stride = columns.size();
		resp.Results = new ArrayList<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : rows(ds, table)) {
			boolean match = true;
			for (int i = 0; i < names.size(); i++) {
				match &= matches(row.get(names.get(i).toLowerCase(Locale.ROOT)), ops.get(i), values.get(i));
			}
			if (match && byQuestion) {
				match = answered(ds, (String) row.get("reportheaderguid"), num(question), answer);
			}
			if (match) {
				rows.add(row);
			}
		}
		String order = Xml.text(req, "OrderBycolumn");
		if (order != null && !order.isEmpty()) {
			final String key = order.toLowerCase(Locale.ROOT);
			final boolean asc = !"false".equalsIgnoreCase(Xml.text(req, "AscendingOrder"));
			if (!asc) {
				// newest first among equal values as well
				Collections.reverse(rows);
			}
			Collections.sort(rows, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int c = compareValues(a.get(key), b.get(key));
					return asc ? c : -c;
				}
			});
		}
		String max = Xml.text(req, "MaxRowsToReturn");
		if (max != null && !max.trim().isEmpty() && num(max) > 0 && rows.size() > num(max)) {
			rows = rows.subList(0, num(max));
		}
		if (rows.isEmpty()) {
			resp.RowCount = 0;
			return resp;
		}
		resp.RowCount = rows.size() + 1;
		SimpleDateFormat f = new SimpleDateFormat(TABLE_DATE, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (String c : columns) {
			resp.Results.add(c);
			for (Map<String, Object> row : rows) {
				Object v = row.get(c.toLowerCase(Locale.ROOT));
				resp.Results.add(v == null ? "" : v instanceof Date ? f.format((Date) v) : v.toString());
			}
		}
		return resp;
	}

	/**
	 * The rows of a table, keyed by lower-case column name.
	 */
	private List<Map<String, Object>> rows(Source ds, String table) {
		List<Map<String, Object>> rows = new ArrayList<>();
		switch (table.toLowerCase(Locale.ROOT)) {
			case "reportheader":
				for (ReportHeaderMobileDTO h : ds.reports.values()) {
					if (h.DatePosted != null) {
						rows.add(row("ReportHeaderID", h.Id, "ReportHeaderGuid", h.ReportHeaderGuid, "ProgramID", h.ProgramId,
							"SectorID", h.SectorId, "AssessmentID", h.AssessmentId, "Subject", h.Subject, "OpAreaID", h.OpAreaId,
							"LocationTypeID", h.LocationTypeId, "DeviceGuid", h.DeviceGuid, "DatePosted", h.DatePosted, "Status", h.Status));
					}
				}
				return rows;
			case "account":
			case "user":
				for (Seed.User u : users.values()) {
					if (keys(u).contains(ds.key)) {
						rows.add(row("UserID", u.UserID, "AccountID", u.AccountID, "UserName", u.UserName, "Enabled", u.Enabled,
							"FName", u.FName, "LName", u.LName, "isActive", u.isActive ? 1 : 0));
					}
				}
				Collections.sort(rows, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return compareValues(a.get("userid"), b.get("userid"));
					}
				});
				return rows;
			case "checkout":
				for (CheckOut c : ds.checkOuts) {
					rows.add(row("CheckOutID", c.id, "ReportHeaderGuid", c.report, "DeviceGuid", c.device, "UserId", c.user,
						"DateCheckedOut", c.out, "DateCheckedIn", c.in, "refCheckOutStatusId", c.status));
				}
				return rows;
			case "device":
				for (DeviceMobileDTO d : ds.devices.values()) {
					rows.add(row("DeviceID", d.DeviceId, "DeviceName", d.DeviceName, "DeviceGuid", d.DeviceGuid, "DeviceType",
						d.DeviceType, "CurrentProgramId", d.CurrentProgramId, "Enabled", d.Enabled, "DateUpdated", d.DateUpdated));
				}
				return rows;
			default:
				return rows;
		}
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put(((String) kv[i]).toLowerCase(Locale.ROOT), kv[i + 1]);
		}
		return row;
	}

	/**
	 * Compares a cell with a filter value: as numbers when both are numbers, as dates when the
	 * cell is a date, otherwise as text ignoring case, where % or * in EQ, NEQ and LIKE match any
	 * text.
	 */
	private static boolean matches(Object cell, String op, String value) throws Fault {
		int c;
		String o = op.toUpperCase(Locale.ROOT);
		if (o.equals("EQ") || o.equals("NEQ") || o.equals("LIKE")) {
			if (cell instanceof Number || cell instanceof Date || cell instanceof Boolean) {
				c = compareValues(cell, parse(cell, value));
			} else {
				StringBuilder regex = new StringBuilder();
				for (String part : value.split("[%*]", -1)) {
					regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
				}
				if (o.equals("LIKE") && !value.contains("%") && !value.contains("*")) {
					regex.insert(0, ".*").append(".*");
				}
				c = cell != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
					.matcher(cell.toString()).matches() ? 0 : 1;
			}
			return o.equals("NEQ") ? c != 0 : c == 0;
		}
		c = compareValues(cell, parse(cell, value));
		switch (o) {
			case "LT":
				return c < 0;
			case "LE":
				return c <= 0;
			case "GT":
				return c > 0;
			case "GE":
				return c >= 0;
			default:
				throw new Fault(EGRTErrorCode.BadParameter, "Unknown operator " + op);
		}
	}

	/**
	 * A filter value in the type of the cell it is compared with.
	 */
	private static Object parse(Object cell, String value) {
		try {
			if (cell instanceof Number) {
				return Double.valueOf(value.trim());
			} else if (cell instanceof Boolean) {
				return Boolean.valueOf(value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
			} else if (cell instanceof Date) {
				SimpleDateFormat f = new SimpleDateFormat(TABLE_DATE, Locale.ENGLISH);
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
				return f.parse(value.trim());
			}
		} catch (Exception e) {
			// compared as text below
		}
		return value;
	}

	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/**
	 * Whether the report answers the question with the text: the stored answer itself, or, for
	 * choice questions, the text of any of the stored answer ids.
	 */
	private static boolean answered(Source ds, String guid, int qid, String text) throws Fault {
		ReportHeaderMobileDTO h = ds.reports.get(guid);
		for (ReportDetailMobileDTO d : h.Details) {
			if (d.QuestionId == qid && d.AnswerText != null) {
				if (matches(d.AnswerText, "EQ", text)) {
					return true;
				}
				String shown = answerText(ds, h.AssessmentId, qid, d.AnswerText);
				for (String part : shown.split("; ")) {
					if (matches(part, "EQ", text)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The answer as a person reads it: for questions with answer choices, the ';'-joined answer
	 * ids become their texts joined by "; ".
	 */
	private static String answerText(Source ds, int assessmentId, int questionId, String stored) {
		Seed.Assessment a = ds.assessments.get(assessmentId);
		if (a == null) {
			return stored;
		}
		QMDTO q = null;
		for (QMDTO x : a.Definition.Questions) {
			if (x.Id == questionId) {
				q = x;
			}
		}
		if (q == null || q.Ans == null || q.Ans.isEmpty()) {
			return stored;
		}
		StringBuilder sb = new StringBuilder();
		for (String id : stored.split(";")) {
			String txt = null;
			for (AMDTO ans : a.Definition.Answers) {
				if (Integer.toString(ans.Id).equals(id.trim()) && q.Ans.contains(ans.Id)) {
					txt = ans.Txt;
				}
			}
			if (txt == null) {
				return stored;
			}
			sb.append(sb.length() == 0 ? "" : "; ").append(txt);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// ReportingServices

	/** GET ReportingServices/Get/dbKey= */
	private Object documentList(Req r) throws Exception {
		GetDocumentNamesResponse resp = r.reply(GetDocumentNamesResponse.class);
		resp.Reports = new ArrayList<>();
		for (Doc d : auth(r).documents.values()) {
			ReportConfigSummary s = new ReportConfigSummary();
			s.ReportName = d.def.Name;
			s.DocumentType = d.def.Type;
			s.IsActive = true;
			s.IsDeleted = false;
			resp.Reports.add(s);
		}
		return resp;
	}

	/** GET ReportingServices/GetByName/{name}/dbKey= */
	private Object documentByName(Req r) throws Exception {
		GetReportResponse resp = r.reply(GetReportResponse.class);
		Doc d = auth(r).documents.get(r.seg(1));
		if (d == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "No document named " + r.seg(1));
		}
		ReportConfigDTO c = new ReportConfigDTO();
		c.ReportConfigID = d.def.Id;
		c.ReportName = d.def.Name;
		c.ReportPath = d.def.Path;
		c.ParamString = d.def.Params;
		c.DatasourceName = d.def.DatasourceName;
		c.TemplateFileName = d.def.TemplateFileName;
		c.ReportTemplateString = Base64.getEncoder().encodeToString(d.template);
		c.ReportDatasourceString = Base64.getEncoder().encodeToString(d.datasource);
		c.DateCreated = new Date(0);
		c.DateUpdated = new Date(0);
		c.IsActive = true;
		c.IsDeleted = false;
		resp.Report = c;
		return resp;
	}

	/** GET ReportingServices/GetFormData/{reportGuid}/{buildTable}/dbKey= */
	private Object formData(Req r) throws Exception {
		GRTBaseResponse resp = r.reply(GRTBaseResponse.class);
		if (!auth(r).reports.containsKey(r.seg(1))) {
			throw new Fault(EGRTErrorCode.BadParameter, "Report not found: " + r.seg(1));
		}
		return resp;
	}

	/**
	 * POST ReportingServices/ExecuteReport/dbKey=: fills the document's template with the
	 * stored report and sends it in the output type asked for (Word, Excel, PDF, else HTML).
	 */
	private Object executeReport(Req r) throws Exception {
		ExecuteReportResponse resp = r.reply(ExecuteReportResponse.class);
		Source ds = auth(r);
		org.w3c.dom.Element req = Xml.parse(r.body);
		String name = nonEmpty(Xml.text(req, "ReportName"), "");
		Doc d = ds.documents.get(name);
		if (d == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "No document named " + name);
		}
		String params = nonEmpty(Xml.text(req, "ParamString"), "");
		String guid = params.startsWith("GUID,") ? params.substring(5).trim() : "";
		ReportHeaderMobileDTO h = ds.reports.get(guid);
		if (h == null) {
			throw new Fault(EGRTErrorCode.BadParameter, "Report not found: " + guid);
		}
		byte[] filled = Documents.fill(d.template, values(ds, h));
		String type = nonEmpty(Xml.text(req, "OutputType"), "").toLowerCase(Locale.ROOT);
		byte[] out;
		if (type.contains("word") || type.contains("doc")) {
			out = filled;
			resp.OutputType = Documents.DOCX;
		} else if (type.contains("excel") || type.contains("xls")) {
			out = Documents.xlsx(Documents.paragraphs(filled));
			resp.OutputType = Documents.XLSX;
		} else if (type.contains("pdf")) {
			out = Documents.pdf(Documents.paragraphs(filled));
			resp.OutputType = Documents.PDF;
		} else {
			out = Documents.html(Documents.paragraphs(filled));
			resp.OutputType = Documents.HTML;
		}
		resp.reportBytesString = Base64.getEncoder().encodeToString(out);
		return resp;
	}

	/**
	 * The values of a report's placeholders: header fields, and each named question's answer.
	 */
	private static Map<String, String> values(Source ds, ReportHeaderMobileDTO h) throws Exception {
		Map<String, String> v = new HashMap<>();
		v.put("GUID", h.ReportHeaderGuid);
		v.put("Subject", h.Subject);
		v.put("ProgramName", h.ProgramName);
		v.put("AssessmentName", h.AssessmentName);
		v.put("DatePosted", h.DatePosted == null ? "" : Xml.date(h.DatePosted));
		v.put("DateAssessed", h.DateAssessed == null ? "" : Xml.date(h.DateAssessed));
		v.put("Complete", h.isComplete ? "Yes" : "No");
		ProgramRefreshDTO pd = ds.programData.get(h.ProgramId);
		if (pd != null) {
			for (OpAreaMobileDTO o : pd.OpAreas) {
				if (o.Id == h.OpAreaId) {
					v.put("OpArea", o.Name);
				}
			}
			for (LocationMobileDTO l : pd.Locations) {
				if (l.LocationId == h.LocationTypeId) {
					v.put("Location", l.Name);
				}
			}
		}
		Seed.Assessment a = ds.assessments.get(h.AssessmentId);
		if (a != null) {
			for (QuestionNameDTO n : a.QuestionNames) {
				for (ReportDetailMobileDTO d : h.Details) {
					if (d.QuestionId == n.QuestionId && d.AnswerText != null) {
						v.put(n.Name, answerText(ds, h.AssessmentId, d.QuestionId, d.AnswerText));
					}
				}
			}
		}
		return v;
	}

	// ---------------------------------------------------------------------------------------
	// NotificationServices

	/**
	 * GET NotificationServices/NotificationInfo/{deviceGuid}/dbKey=: the caller's unread
	 * messages and the reports assigned to the caller.
	 */
	private Object notificationInfo(Req r) throws Exception {
		NotificationInfoResponse resp = r.reply(NotificationInfoResponse.class);
		resp.DeviceMessages = new ArrayList<>();
		resp.UserMessages = new ArrayList<>();
		resp.PendingAssessments = new ArrayList<>();
		resp.PendingAssessmentPSAPath = new ArrayList<>();
		resp.PendingAssessmentProgramName = new ArrayList<>();
		resp.PendingAssessmentAssignDate = new ArrayList<>();
		resp.PendingAssessmentType = new ArrayList<>();
		Seed.User u = user(r);
		Source ds = source(r, u);
		ds.lastSeen.put(r.seg(1), new Date());
		for (MessageDTO m : ds.messages) {
			if (m.ToId == u.UserID && !m.IsRead && !resp.UserMessages.contains(m.MessageGuid)) {
				resp.UserMessages.add(m.MessageGuid);
			}
		}
		for (Seed.Pending p : ds.pending.values()) {
			if (p.UserID == u.UserID) {
				ProgramMobileDTO prog = ds.programs.get(p.ProgramId);
				Seed.Assessment a = ds.assessments.get(p.AssessmentId);
				resp.PendingAssessments.add(p.Guid);
				resp.PendingAssessmentPSAPath.add(p.ProgramId + ";" + p.SectorId + ";" + p.AssessmentId);
				resp.PendingAssessmentProgramName.add(prog == null ? "unknown" : prog.Name);
				resp.PendingAssessmentAssignDate.add(Xml.date(p.AssignDate));
				resp.PendingAssessmentType.add(a == null ? "unknown" : a.Definition.Assessment.Name);
			}
		}
		return resp;
	}

	/** GET NotificationServices/Message/{deviceGuid}/{messageGuid}/dbKey= */
	private Object getMessage(Req r) throws Exception {
		GetMessageResponse resp = r.reply(GetMessageResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		for (MessageDTO m : ds.messages) {
			if (m.MessageGuid.equals(r.seg(2)) && m.ToId == u.UserID) {
				resp.Message = m;
				return resp;
			}
		}
		throw new Fault(EGRTErrorCode.BadParameter, "No message " + r.seg(2) + " for " + u.UserName);
	}

	/** POST NotificationServices/Message/dbKey=: one record per recipient, one GUID for all. */
	private Object postMessage(Req r) throws Exception {
		PostMessageResponse resp = r.reply(PostMessageResponse.class);
		resp.MessageIds = new ArrayList<>();
		Seed.User u = user(r);
		Source ds = source(r, u);
		org.w3c.dom.Element req = Xml.parse(r.body);
		List<Integer> to = new ArrayList<>();
		for (String id : Xml.strings(req, "To")) {
			int uid = num(id);
			boolean known = false;
			for (Seed.User x : users.values()) {
				known |= x.UserID == uid && keys(x).contains(ds.key);
			}
			if (!known) {
				throw new Fault(EGRTErrorCode.BadParameter, "Unknown recipient " + id);
			}
			to.add(uid);
		}
		String body = Xml.text(req, "Body");
		if (to.isEmpty() || body == null || body.isEmpty()) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "A message needs recipients and a body");
		}
		resp.MessageGuid = UUID.randomUUID().toString();
		for (int uid : to) {
			MessageDTO m = new MessageDTO();
			m.MessageId = ds.nextMessageId++;
			m.Priority = (byte) ("true".equalsIgnoreCase(Xml.text(req, "HighPriority")) ? 1 : 0);
			m.FromUserId = u.UserID;
			m.ToId = uid;
			m.ToUser = true;
			m.MessageType = 1;
			m.MessageBody = body;
			m.MessageGuid = resp.MessageGuid;
			m.Timestamp = new Date();
			m.IsRead = false;
			ds.messages.add(m);
			resp.MessageIds.add(m.MessageId);
		}
		return resp;
	}

	/** PUT NotificationServices/MessageRead/{deviceGuid}/{messageId}/1/dbKey= */
	private Object messageRead(Req r) throws Exception {
		GRTBaseResponse resp = r.reply(GRTBaseResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		int id = num(r.seg(2));
		for (MessageDTO m : ds.messages) {
			if (m.MessageId == id && m.ToId == u.UserID) {
				m.IsRead = !"0".equals(r.seg(3));
				return resp;
			}
		}
		throw new Fault(EGRTErrorCode.BadParameter, "No message " + id + " for " + u.UserName);
	}

	/** POST NotificationServices/Alert/dbKey=: stored; delivery is by push, outside this service. */
	private Object alert(Req r) throws Exception {
		SendAlertResponse resp = r.reply(SendAlertResponse.class);
		Seed.User u = user(r);
		Source ds = source(r, u);
		org.w3c.dom.Element req = Xml.parse(r.body);
		String body = Xml.text(req, "Body");
		if (body == null || body.isEmpty()) {
			throw new Fault(EGRTErrorCode.MissingRequiredData, "An alert needs a body");
		}
		resp.MessageId = UUID.randomUUID().toString();
		ds.alerts.add(new String[] {resp.MessageId, body, Xml.text(req, "HighPriority"), Integer.toString(u.UserID),
			nonEmpty(Xml.text(req, "SenderId"), ""), Xml.date(new Date())});
		return resp;
	}

	// ---------------------------------------------------------------------------------------
	// Map services named in the programs' data

	/**
	 * MapServer/identify: the stored reports whose position (projected to Web Mercator) lies within
	 * the tolerance, in screen pixels, of the point asked; their attributes are the report's values.
	 */
	private synchronized String identify(String rawQuery) throws Exception {
		// Only the geometry, mapExtent, imageDisplay and tolerance parameters are read; the layers
		// and sr options that an ArcGIS MapServer identify request honours are ignored. The search
		// also runs over the stored reports of every data source, rather than over the features of
		// a map layer.
		Req q = new Req();
		for (String s : (rawQuery == null ? "" : rawQuery).split("&")) {
			param(q, decode(s));
		}
		double x = number(q.p("geometry"), "x"), y = number(q.p("geometry"), "y");
		String[] extent = q.p("mapextent").split(","), display = q.p("imagedisplay").split(",");
		double reach = Double.parseDouble(q.p("tolerance"))
			* (Double.parseDouble(extent[2]) - Double.parseDouble(extent[0])) / Double.parseDouble(display[0]);
		StringBuilder out = new StringBuilder("{\"results\":[");
		for (Source ds : sources.values()) {
			for (ReportHeaderMobileDTO h : ds.reports.values()) {
				double mx = Math.toRadians(h.GPSLon) * 6378137;
				double my = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(h.GPSLat) / 2)) * 6378137;
				if (Math.hypot(mx - x, my - y) > reach) {
					continue;
				}
				StringBuilder attributes = new StringBuilder();
				for (Map.Entry<String, String> v : values(ds, h).entrySet()) {
					if (v.getValue() != null) {
						attributes.append(attributes.length() == 0 ? "" : ",").append(json(v.getKey())).append(':').append(json(v.getValue()));
					}
				}
				// Each hit is given as layer 0, named Reports, with its point in Web Mercator
				// (wkid 102100). This holds whatever output spatial reference was asked for,
				// whereas a real identify answer uses the requested sr.
				out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"layerId\":0,\"layerName\":\"Reports\",\"attributes\":{")
					.append(attributes).append("},\"geometry\":{\"x\":").append(mx).append(",\"y\":").append(my)
					.append(",\"spatialReference\":{\"wkid\":102100}}}");
			}
		}
		return out.append("]}").toString();
	}

	private static double number(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
		return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
	}

	/**
	 * The map services' own URLs (under /arcgis/): a service description for MapServer URLs, an
	 * identify answer for MapServer/identify, a KML document for .kml and a tile package for .tpk.
	 */
	private Reply mapContent(String path, String rawQuery) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.endsWith(".kml")) {
			// Every .kml path gets the same document, with one fixed placemark; only the name
			// element echoes the requested file name. A real map server returns the stored file's
			// own content.
			String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<name>" + name + "</name><Placemark><name>Depot</name><Point><coordinates>-77.0365,38.8977,0</coordinates></Point></Placemark>"
				+ "</Document></kml>";
			return new Reply(200, "application/vnd.google-earth.kml+xml", kml.getBytes(StandardCharsets.UTF_8));
		}
		if (name.endsWith(".tpk")) {
			try {
				Map<String, byte[]> parts = new LinkedHashMap<>();
				// The tile package holds only a layer configuration file and no tiles. A real tile
				// package carries the cached tile images as well.
				parts.put("v101/Layers/conf.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><CacheInfo><TileCacheInfo>"
					+ "<SpatialReference><WKID>102100</WKID></SpatialReference><TileCols>256</TileCols><TileRows>256</TileRows>"
					+ "</TileCacheInfo></CacheInfo>").getBytes(StandardCharsets.UTF_8));
				return new Reply(200, "application/octet-stream", Documents.zip(parts));
			} catch (Exception e) {
				return notFound(path);
			}
		}
		if (name.equals("identify") && path.endsWith("/MapServer/identify")) {
			return new Reply(200, "application/json", identify(rawQuery).getBytes(StandardCharsets.UTF_8));
		}
		if (name.equals("MapServer")) {
			// The description carries only a fixed version, the path as map name, and the spatial
			// reference. A real MapServer description also lists the service's layers and extents.
			String json = "{\"currentVersion\":10.2,\"mapName\":\"" + path + "\",\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}";
			return new Reply(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}
		return notFound(path);
	}

	private static String nonEmpty(String s, String otherwise) {
		return s == null || s.trim().isEmpty() ? otherwise : s;
	}
}
