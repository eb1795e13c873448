/*
 * Stand-in for the remote web service (part of stubs/server): the form of its seed data file,
 * stubs/server/seed.xml, read with Simple XML. Reference data and stored records are the app's own
 * DTOs, written as they travel on the wire.
 */
package stubserver;

import com.vellevan.rdmscollect.objects.AssessmentRefreshDTO;
import com.vellevan.rdmscollect.objects.DeviceMobileDTO;
import com.vellevan.rdmscollect.objects.MessageDTO;
import com.vellevan.rdmscollect.objects.ProgramMobileDTO;
import com.vellevan.rdmscollect.objects.ProgramRefreshDTO;
import com.vellevan.rdmscollect.objects.QuestionNameDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.objects.SBMDTO;
import com.vellevan.rdmscollect.objects.SectorMobileDTO;
import com.vellevan.rdmscollect.objects.refSlotScopeDTO;
import com.vellevan.rdmscollect.objects.refSlotTypeDTO;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The whole seed: slot scopes and types (shared by every data source), users, and the data
 * sources with their reference data and records.
 */
@Root(name = "Seed")
public class Seed {

	@ElementList(entry = "refSlotScopeDTO")
	public List<refSlotScopeDTO> SlotScopes;

	@ElementList(entry = "refSlotTypeDTO")
	public List<refSlotTypeDTO> SlotTypes;

	@ElementList(entry = "User")
	public List<User> Users;

	@ElementList(entry = "DataSource")
	public List<Source> DataSources;

	static Seed load(File file) throws Exception {
		return new Persister(new DateMatcher()).read(Seed.class, file);
	}

	/**
	 * A user; DataSources lists the keys of the user's data sources, the first being the default.
	 */
	public static class User {
		@Attribute
		public int UserID;
		@Attribute
		public int AccountID;
		@Attribute
		public String UserName;
		@Attribute
		public String Password;
		@Attribute
		public String FName;
		@Attribute
		public String LName;
		@Attribute(required = false)
		public boolean Enabled = true;
		@Attribute(required = false)
		public boolean isActive = true;
		@Attribute
		public String DataSources;
	}

	/**
	 * One data source. In map service URLs "{server}" stands for this server's own address.
	 */
	public static class Source {
		@Attribute
		public String Key;
		@Attribute
		public String Label;
		@ElementList(required = false, entry = "ProgramMobileDTO")
		public List<ProgramMobileDTO> Programs = new ArrayList<>();
		@ElementList(required = false, entry = "ProgramRefreshDTO")
		public List<ProgramRefreshDTO> ProgramData = new ArrayList<>();
		@ElementList(required = false, entry = "SectorMobileDTO")
		public List<SectorMobileDTO> Sectors = new ArrayList<>();
		@ElementList(required = false, entry = "Assessment")
		public List<Assessment> Assessments = new ArrayList<>();
		@ElementList(required = false, entry = "Document")
		public List<Document> Documents = new ArrayList<>();
		@ElementList(required = false, entry = "DeviceMobileDTO")
		public List<DeviceMobileDTO> Devices = new ArrayList<>();
		@ElementList(required = false, entry = "ReportHeaderMobileDTO")
		public List<ReportHeaderMobileDTO> Reports = new ArrayList<>();
		@ElementList(required = false, entry = "Media")
		public List<Media> Media = new ArrayList<>();
		@ElementList(required = false, entry = "Pending")
		public List<Pending> Pending = new ArrayList<>();
		@ElementList(required = false, entry = "MessageDTO")
		public List<MessageDTO> Messages = new ArrayList<>();
	}

	/**
	 * An assessment definition with its slot bindings and question names.
	 */
	public static class Assessment {
		@Element
		public AssessmentRefreshDTO Definition;
		@ElementList(entry = "SBMDTO")
		public List<SBMDTO> SlotBindings;
		@ElementList(entry = "QuestionNameDTO")
		public List<QuestionNameDTO> QuestionNames;
	}

	/**
	 * A document definition. Type 2 is rendered by this server, type 3 on the device. The
	 * template is a DOCX built at start from the paragraphs; QrCode, when given, is the text of a
	 * 150x150 QR-code image placed in the template (an image placeholder for the device).
	 */
	public static class Document {
		@Attribute
		public int Id;
		@Attribute
		public String Name;
		@Attribute
		public int Type;
		@Attribute
		public String Path;
		@Attribute
		public String Params;
		@Attribute
		public String DatasourceName;
		@Attribute
		public String TemplateFileName;
		@Attribute(required = false)
		public String QrCode;
		@ElementList(inline = true, entry = "Paragraph")
		public List<String> Paragraphs;
	}

	/**
	 * A stored image, drawn at start as a JPEG showing its label. Question 0 is a header image.
	 */
	public static class Media {
		@Attribute
		public String Guid;
		@Attribute
		public String Report;
		@Attribute(required = false)
		public int Question;
		@Attribute
		public String Label;
	}

	/**
	 * A report assigned to a user and not yet sent back.
	 */
	public static class Pending {
		@Attribute
		public String Guid;
		@Attribute
		public int UserID;
		@Attribute
		public int ProgramId;
		@Attribute
		public int SectorId;
		@Attribute
		public int AssessmentId;
		@Attribute
		public Date AssignDate;
		@Attribute(required = false)
		public String Subject;
	}
}
