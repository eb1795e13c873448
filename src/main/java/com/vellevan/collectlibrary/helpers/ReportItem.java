/*
 * ReportItem holds one assessment report in memory: the subject, location-type and
 * operational-area header fields, a list of DetailItem question entries built from the program
 * database, and the ReportHeaderMobileDTO that is persisted in the user database. The createReport
 * factories build an item either from a stored JSON template or from the database through
 * fillDetails. They then build the question lookup, either load the stored report or save the new
 * one, and finally call handleBranching so rules reach the native engine before applyBusinessRules
 * runs. Edits arrive through setters that mark the report or header dirty, and through autoSave
 * methods that write an AutoSaveData record keyed by the header GUID; restoreFromAutoSave replays
 * that record when an existing report is reopened. saveReport writes the header and details back,
 * and sendMe posts the report and its images to the web service and sets status 256, which
 * getStatusAsString labels "Sent".
 */
package com.vellevan.collectlibrary.helpers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.util.SparseArray;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ReportAdapter;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.PostAssessmentDataResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentMediaAnswerPortionResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentMediaPortionResponse;
import com.vellevan.rdmscollect.objects.AMDTO;
import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.objects.CategoryMobileDTO;
import com.vellevan.rdmscollect.objects.CustomMobileDTO;
import com.vellevan.rdmscollect.objects.LocationMobileDTO;
import com.vellevan.rdmscollect.objects.OpAreaMobileDTO;
import com.vellevan.rdmscollect.objects.QMDTO;
import com.vellevan.rdmscollect.objects.ReportDetailMobileDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.storage.AnswerMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.storage.BaseDTOStorage;
import com.vellevan.rdmscollect.storage.CategoryMobileDTOStorage;
import com.vellevan.rdmscollect.storage.CustomMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LocationMobileDTOStorage;
import com.vellevan.rdmscollect.storage.OpAreaMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionNameDTOStorage;
import com.vellevan.rdmscollect.storage.ReportDetailMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SectorMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SlotBindingMobileDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotScopeDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotTypeDTOStorage;
import com.vellevan.rdmscollect.utils.DateMatcher;
import com.vellevan.rdmscollect.utils.QuestionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

public class ReportItem  {
	private static final String TAG = "ReportItem";

	/**
	 * Compiled once and reused: enterQuestionAnswered splits validation rules on single spaces
	 * with this pattern.
	 */
	private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
	/**
	 * Splits multi-answer strings in DenormalizeAnswer and the "path;questionId" image records
	 * that postReport reads from the user database.
	 */
	private static final Pattern SEMI_COLON_PATTERN = Pattern.compile(";");

	/**
	 * applyBusinessRules uses this flag so that completion is computed and persisted only on the
	 * first rules pass of each instance; later passes leave the stored completion state alone.
	 */
	private transient boolean firstEntry = true;
	private transient Subject subject;
    private transient LocationType loctype;
    private transient OpArea oparea;
    private transient List<String> mediaFiles;
    /**
     * Mirrors reportHeader.ReportHeaderGuid. It keys the AutoSaveData record and is compared
     * against incoming GUIDs to decide whether a call targets this report or another stored one.
     */
    private transient String repHdrGuid;
    /**
     * Set by createReport from the init params. It decides whether cancelling deletes the report
     * and whether the first rules pass writes completion back to the header row.
     */
    private transient boolean newReport;
    private transient ReportHeaderMobileDTO reportHeader;
    /**
     * Question name to question id, filled lazily from QuestionNameDTOStorage when first needed.
     * Because it is refilled only while empty, an assessment with no names is queried again on
     * every lookup.
     */
    private final Map<String, Integer> questionNameLookup = new HashMap<>(25);
    /**
     * Stays null until an autosave call or a successful restore creates it; initAutoSaveData keys
     * the new record by repHdrGuid, so that GUID must already be set.
     */
    private transient AutoSaveData autoSaveData;
    /**
     * Maps question id to the same DetailItem objects held in details, so a change made through
     * either path is seen by both.
     */
    private transient SparseArray<DetailItem> detailLookup;
    private transient OnReportSavedListener onReportSavedListener;

	private int programId;

    private int sectorId;
    private int assessmentId;
    private String progkeyValue;
    private String assessmentName;
    private boolean isOrphaned;
    /**
     * Category ids in the order fillDetails meets them, holding only categories whose SortOrder is
     * above zero and never a duplicate id.
     */
    private ArrayList<Integer> categories;
    // No need to persist this list of sub assessments defined as children
    // to supportParent->Children auto-copy data relationships
    private List<AssessmentMobileDTO> childAssessments;
    /**
     * One DetailItem per question of every kept category, in category order then question order as
     * stored.
     */
    private ArrayList<DetailItem> details;
    private transient String lastErrorMessage="";
    private transient boolean isComplete;
    private transient boolean isPendingAssessment;
    /**
     * Keyed by category id so getCategoryName can answer without a database read.
     */
    private Map<Integer, CategoryMobileDTO> mCategoryDTOList;
    /**
     * When true, each call into the native engine is followed by setTraceProfiling(false, ""),
     * which stops method tracing.
     */
    private transient boolean isJCEETracing;
    /**
     * True only while sendMe is between its validation check and its final bookkeeping.
     */
    private transient boolean isUploading = false;
	/**
	 * Set true when an answer or note of this report changes in memory through SetAnswer or
	 * SetAnswerNote. The header flag below is set by setSubject, setLoctype and setOpArea. Both
	 * are cleared only in the header-based constructor.
	 */
	private transient boolean reportDirty;
	private transient boolean headerDirty;

	/**
	 * Chooses which header field setupHeader fills with progkeyValue: 3 fills the operational area
	 * and 2 fills the subject; any other value fills neither.
	 */
	private int progKey;

	/**
	 * Parent report data for smart copy. handleBranching runs the copy only when the GUID and name
	 * are non-empty and the id is zero or more.
	 */
	private transient String repeatReportGuid;
	private transient String repeatReportName;
	private transient int repeatAsmntId;

	/**
	 * Sets nothing, so every collection, header object and header DTO stays null until other code
	 * fills them.
	 */
	public ReportItem() {
	}

    /**
     * Builds a brand-new report: ids first, then the name or orphaned label, then fresh header
     * objects and a new header DTO with a random GUID, and finally the question list. Any failure
     * while reading questions is rethrown as a RuntimeException.
     */
    private ReportItem(final ProgramDBHelper db,
                       final ReportItemInitParams params) {
        programId = params.programId;
        assessmentId = params.assessmentId;
        // programId and assessmentId are assigned before this call because a non-positive sector
        // id makes setSectorId look the sector up from those two fields.
        setSectorId(params.sectorId);
        progkeyValue = params.progKeyValue;
			progKey = params.progKey;
			String asmntName = AssessmentMobileDTOStorage.getAssessmentName(db, assessmentId);
			// A report is orphaned when no sector could be resolved or the assessment has no name.
			// Its display name then comes from the label resource formatted with the program and
			// assessment ids.
			if (sectorId <= 0 ||
				null == asmntName || asmntName.isEmpty()) {
				final Resources res = CollectApp.getCollectResources();
				assessmentName = res.getString(
					R.string.label_rept_orphaned, params.programId, params.assessmentId);
				isOrphaned = true;
			} else {
				assessmentName = asmntName;
				isOrphaned = false;
        }
        // setupHeader runs before the DTO is created because each header field's init reads
        // display settings by programId, and the DTO then copies the resolved sector id.
        setupHeader();
        setupTransientReportHeaderData();
        // These two collections must exist before fillDetails runs, since it adds every kept
        // category to both.
        categories = new ArrayList<>(10);
        mCategoryDTOList = new HashMap<>(10);
        // Child assessments are read here rather than kept in the template; getChildAssessmentId
        // later searches them by name.
        childAssessments = AssessmentMobileDTOStorage.getChildAssessments(db, assessmentId);
        details = new ArrayList<>(50);
        setRepeatData(
            params.repeatAssessmentId,
            params.repeatReportGuid,
            params.repeatReportName);
        try {
            // Setup the details for the assessment.
            // We must collect all questions,
            // answers, categories, and do the association between questions/answers
            // to be used later on once the user picks an assessment
            fillDetails(db, assessmentId);
        } catch (Exception e) {
            e.printStackTrace();
            // Only the exception's text reaches the caller; the original stack trace is printed
            // here and is not chained as a cause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Builds a report item from a stored report header.
     * @param dto the report header
     */
    public ReportItem(ReportHeaderMobileDTO dto) {
        // Wraps a stored header without building the question list, so details and detailLookup
        // stay null and per-question methods cannot be used on this instance. If the program
        // database is unavailable, every field keeps its default.
        try {
            ProgramHelper progHelper = new ProgramHelper();
            ProgramDBHelper db = UserHelper.getProgramDB(dto.ProgramId);
            if (null != db) {
                lastErrorMessage = "";
                isComplete = dto.isComplete;
                isPendingAssessment = dto.isPendingAssessment;
                isJCEETracing = false;
                reportHeader = dto;
                repHdrGuid = dto.ReportHeaderGuid;
                String asmntName = AssessmentMobileDTOStorage.getAssessmentName(db, reportHeader.AssessmentId);
                // Same orphan rule as the private constructor, except that the sector is not
                // considered; only a missing or empty assessment name marks the report orphaned.
                if (null == asmntName || asmntName.isEmpty()) {
                    final Resources res = CollectApp.getCollectResources();
                    assessmentName = res.getString(
                        R.string.label_rept_orphaned, reportHeader.ProgramId, reportHeader.AssessmentId);
                    isOrphaned = true;
                } else {
                    assessmentName = asmntName;
                    isOrphaned = false;
                }
                programId = reportHeader.ProgramId;
                setSectorId(reportHeader.SectorId);
                assessmentId = reportHeader.AssessmentId;
                progkeyValue = "";
                // The program key comes from the current key in ProgramHelper rather than from the
                // header, and the key value is left empty.
                progKey = progHelper.getCurrenKey();
                // The three header objects are rebuilt from ids in the header: location type and
                // operational area ids are turned back into names, and the subject text is copied
                // as is.
                LocationType loc = new LocationType();
                loc.value = LocationMobileDTOStorage.getLocationTypeName(db, dto.LocationTypeId);
                setLocType(loc);
                Subject subj = new Subject();
                subj.value = dto.Subject;
                setSubject(subj);
                OpArea opa = new OpArea();
                opa.value = OpAreaMobileDTOStorage.getOpAreaName(db, dto.OpAreaId);
                setOpArea(opa);
                categories = new ArrayList<>(10);
                mCategoryDTOList = new HashMap<>(10);
                childAssessments = AssessmentMobileDTOStorage.getChildAssessments(db, assessmentId);
                // A report freshly read from storage starts with nothing to save.
                reportDirty = false;
                headerDirty = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

	/**
	 * True when the current status passes any of the archived, read-only or sent tests in
	 * ReportStatus; with no header, getStatus supplies 0.
	 */
	public boolean isReadOnlyReport(){

		return ReportStatus.Archived(getStatus())
			|| ReportStatus.ReadOnly(getStatus())
			|| ReportStatus.Sent(getStatus());

	}

	/**
	 * Compares the whole status value with single codes, so a combination is not named: for
	 * example 32 gives "Checked Out", but 33 matches nothing and falls through to "33".
	 */
	public String getStatusAsString(){
		long statusLong = getStatus();
		return statusLong == 0L ? "New"
				: statusLong == 32L ? "Checked Out"
				: statusLong == 256L ? "Sent"
				: statusLong == 64L ? "Complete"
				: statusLong == 1L ?  "Reviewed"
				: statusLong == 8L ? "Archived"
				: statusLong == 16L ?  "Web Service"
				: statusLong == 128L ? "Read-Only"
				: statusLong == 4L ?  "Shared"
				: statusLong == 2L ? "Edited"
				: String.format("%d", statusLong);
	}

	/**
	 * A non-positive id triggers a lookup from programId and assessmentId. If that lookup also
	 * gives a non-positive value, the current sectorId is kept. For example, setSectorId(0) with a
	 * lookup result of 5 stores 5 in both this item and the header.
	 */
	public void setSectorId(int sId){
		if (sId <= 0){
			sId = ReportHelper.findSectorId(programId, assessmentId);
		}
		if (sId > 0){
			sectorId = sId;
			if (reportHeader!=null) {
				reportHeader.SectorId = sectorId;
			}
		}
	}

    public boolean getisPendingAssessment() {
        return isPendingAssessment;
    }

    public boolean getIsUploading() {
        return isUploading;
    }

    /**
     * Rebuilds a fresh item from the cached item with the same GUID. The private constructor first
     * gives it a new random header, then populateExistingReport replaces that header with the
     * stored one found by the GUID. This path does not call handleBranching. It returns null when
     * nothing is cached or the program database is missing.
     */
    static ReportItem createReport(final String guid){
        ReportItem item = SingletonReportHelper.getReportItem(guid, false);
        if (null != item) {
            ProgramDBHelper db = UserHelper.getProgramDB(item.programId);
            if (null != db) {
                int programId = item.programId;
                int assessmentId = item.assessmentId;
                int sectorId = item.getSectId();
                int programKey =  item.progKey;
                // Passing -1 and empty strings makes isRepeat false, and newReport false selects
                // the load-from-storage path.
                final ReportItemInitParams params =
                    new ReportItemInitParams(
                        programId, sectorId, assessmentId, programKey,
                        -1 /*repeatAssessmentId*/,
                        "" /*progKeyValue*/,
                        "" /*repeatReportGuid*/,
                        "" /*repeatReportName*/,
                        false,
                        guid
                    );
                ReportItem newItem = new ReportItem(db,params);
                newItem.initializeDetailLookup();
                // populate with current report
                newItem.populateExistingReport(db, params);
                return newItem;
            }
        }
        return null;
    }

    /**
     * Creates a report, from the stored JSON template if present
     * @return reportItem - if created, else null
     */
    public static ReportItem createReport(
        final ProgramDBHelper db, final ReportItemInitParams initParams){
        // Returns null when no user is logged in. A template built earlier skips the costly
        // fillDetails; otherwise the item is built from the database and written out as the
        // template. New reports are saved at once so a header row exists; existing ones load their
        // stored header and answers. handleBranching runs last, with smart copy requested only
        // when the params describe a repeat.
        ReportItem newItem = null;
        String currentUser = UserHelper.getCurrentUsername();
        if (null != currentUser){
			// Here we use JSON - deserilize the JSON file if present
			boolean jsonExists =
				FileUtils.isJsonFileExists(initParams.programId, initParams.assessmentId);
			if (jsonExists) {
				String jsonFilename =
					FileUtils.getJsonFileName(initParams.programId, initParams.assessmentId);
				newItem = ReportHelper.jsontoReportItem(jsonFilename);
				if (null != newItem) {
					// Only the program key data comes from the caller here. The ids, categories
					// and questions come from the template, and the header objects and header DTO
					// are rebuilt with a new random GUID.
					newItem.progKey = initParams.progKey;
					newItem.progkeyValue = initParams.progKeyValue;
					newItem.setupHeader();
					newItem.setupTransientReportHeaderData();
					newItem.setRepeatData(
						initParams.repeatAssessmentId,
						initParams.repeatReportGuid,
						initParams.repeatReportName);
				}
			}
			if (null == newItem) {
				//if json object not found create a new report item object
				newItem = new ReportItem(db, initParams);
				// The next report for the same program and assessment can then be built from this
				// template instead of from the database.
				ReportHelper.reportItemtoJson(newItem);
			}
			// Must run before populateExistingReport, which finds each stored answer's DetailItem
			// through detailLookup.
			newItem.initializeDetailLookup();
            newItem.newReport = initParams.newReport;
            if (!newItem.newReport){
               // populate with current report
               newItem.populateExistingReport(db,initParams);
            } else {
				newItem.saveReport(db);
            }
            newItem.handleBranching(db, initParams.isRepeat());
        }
        return newItem;
    }

    /**
     * Null until populateExistingReport runs; after that it holds the answer text of every
     * image-type question that was loaded or restored.
     */
    public List<String> getMediaList(){
		return mediaFiles;
	}

    /**
     * Evaluates a provided document mapped question name
     * @param questionName the question name to look up
     * @return the corresponding answer
     */
    public String evaluateDocumentData(String questionName){
        // Results: null for a null or empty name; an empty string for a known question whose
        // answer was deleted; the answer text for a known question; the header GUID for "GUID" in
        // any letter case when no question has that name; otherwise null.
        String retVal=null;
        if (null != questionName && !questionName.isEmpty()) {
            retVal = "";
            DetailItem item = getDetailForQuestionName(questionName);
            if (null!=item){
                if (!item.isAnswerDeleted()) {
                    retVal = item.getAnswerText(false);
                }
            } else {
                if (questionName.equalsIgnoreCase("GUID")){
                    retVal = repHdrGuid;
                } else {
                    retVal = null;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null when the name is unknown; the map is loaded from the program database the first
     * time it is needed.
     */
    public DetailItem getDetailForQuestionName(String questionName){
        if (questionNameLookup.isEmpty()){
            initializeNameMap();
        }
        int id=-1;
        if (questionNameLookup.containsKey(questionName)){
            id = questionNameLookup.get(questionName);
        }
        return (id == -1) ? null : getDetail(id);
    }

    /**
     * Leaves the map empty when the program database or the name map is unavailable, so the next
     * lookup tries again.
     */
    private void initializeNameMap(){
        ProgramDBHelper db = UserHelper.getProgramDB(programId);
        if (null != db) {
            Map<String, Integer> map = QuestionNameDTOStorage.getNameMap(db, assessmentId);
            if (null!=map) {
                questionNameLookup.putAll(map);
            }
        }
    }

    /**
     * Cancels the assessment in the background
     */
    public void handleCancelAssessment() {
        // Runs onCancelAssessment on an AsyncTask worker thread, because deleting a report touches
        // the database and the file system.
        new CancelReportTask().execute();
    }

    /**
     * The autosave record is always told about the cancel. Only a report created in this session
     * is deleted from storage and dropped from the SingletonReportHelper cache; an existing report
     * keeps its stored state.
     */
    public void onCancelAssessment(){
       if (null != autoSaveData){
          autoSaveData.onAssessmentCancelled();
       }
       if (newReport){
         Delete();
         SingletonReportHelper.getInstance().removeReport(repHdrGuid);
       }
    }

    /**
     * Replaces any header already held with a new one under a fresh random GUID, and updates
     * repHdrGuid to match. The created, assessed and posted dates all get the same GMT instant. An
     * existing report must therefore load its stored header after this call, as
     * populateExistingReport does.
     */
    private void setupTransientReportHeaderData() {
		reportHeader = new ReportHeaderMobileDTO();
		reportHeader.ReportHeaderGuid = UUID.randomUUID().toString();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        reportHeader.DateCreated = c.getTime();
		reportHeader.DateAssessed = c.getTime();
		reportHeader.DatePosted = c.getTime();
		reportHeader.DeviceGuid = DeviceHelper.getDeviceId();
		reportHeader.ProgramId = programId;
		reportHeader.SectorId = getSectId();
		reportHeader.AssessmentId = assessmentId;
		reportHeader.LastSendError ="";
		repHdrGuid = reportHeader.ReportHeaderGuid;
	}

	/**
	 * Each field's init reads its display name, visibility and required flag from the custom table
	 * of the current programId, so programId must be set first.
	 */
	private void setupHeader() {
		setLocType(new LocationType());
		setSubject(new Subject());
		setOpArea(new OpArea());
		if (progKey == 3) {
			oparea.setValue(progkeyValue);
		} else if (progKey == 2) {
			subject.setValue(progkeyValue);
		}

	}


	public void setRepeatData(int repeatAsmntId, String repeatReportGuid, String repeatReportName){
		this.repeatReportGuid = repeatReportGuid;
		this.repeatReportName = repeatReportName;
		this.repeatAsmntId = repeatAsmntId;
	}


	/**
     *
     * @param questionId - The question ID to lookup
     * @return The detail for the provided report ID
     */
    public DetailItem getDetail(int questionId) {
        return detailLookup.get(questionId);
    }

    /**
     * Logs in to the native engine before anything else, then loads the first expression bound to
     * the assessment-scoped "Rules" slot, or an empty rule set when there is none. Smart copy runs
     * only when requested and the repeat GUID, name and id are all usable. Without a user
     * database, the login happens but no rules are loaded.
     */
    void handleBranching(ProgramDBHelper db, boolean runSmartCopy) {
		LoginNativeCEEMachine();
    	UserDBHelper userDb = UserHelper.getCurrentUserDB();
		List<String> branchingRules;
		if (null != userDb) {
			int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
				"Assessment");
			int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
				asmntScopeId, "Rules");
			branchingRules = SlotBindingMobileDTOStorage.getSlotExpressions(
				db, slotTypeId, assessmentId);
			if (null != branchingRules && branchingRules.size() > 0){
				// Only the first bound expression is passed to the engine; any further expressions
				// for this slot are ignored.
				NativeLoadRules(branchingRules.get(0), true);
				if (isJCEETracing){
					setTraceProfiling(false,"");
				}
			} else {
				NativeLoadRules("", true);
				if (isJCEETracing){
					setTraceProfiling(false,"");
				}
			}
			if (runSmartCopy && null != repeatReportGuid && ! repeatReportGuid.isEmpty()
                && null != repeatReportName && ! repeatReportName.isEmpty()
                && repeatAsmntId >= 0) {
                // slot type 19 holds the smart copy rule
                branchingRules = SlotBindingMobileDTOStorage.getSlotExpressions(
                    db, 19, assessmentId);
                if (branchingRules.size() > 0) {
                    String s = branchingRules.get(0);
                    NativeRunSmartCopy(
                        repeatAsmntId,
                        repeatReportGuid,
                        reportHeader.ReportHeaderGuid,
                        assessmentId,
                        repeatReportName,
                        branchingRules.get(0)
                    );
                }
            }
		}
		if (isJCEETracing){
			setTraceProfiling(false,"");
		}

    }

    /**
     * Creates the details for an assessment.
     * @param db
     * @param assessmentId
     */
    private void fillDetails(final ProgramDBHelper db, final int assessmentId) {
        // Categories with SortOrder zero or below are skipped together with all their questions.
        // Each question gets a DetailItem with its required flag and collector type read from slot
        // bindings, which costs several database reads per question. The visible answer texts are
        // joined with ';' in the question's answer order.
        List<CategoryMobileDTO> cats =
            CategoryMobileDTOStorage.getCategories(db, assessmentId);
        Map<Integer, QMDTO> questList = QuestionMobileDTOStorage.getQuestionsForAssessment(db, assessmentId);
        Map<Integer, AMDTO> answerList = AnswerMobileDTOStorage.getAnswersForAssessment(db, assessmentId);

        for (CategoryMobileDTO cat :
            cats) {
            if (cat.SortOrder > 0) {
                mCategoryDTOList.put(cat.Id, cat);
                if (!categories.contains(cat.Id)) {
                    categories.add(cat.Id);
                }
            } else {
                continue;
            }
            for (Integer questionId : cat.Questions) {
                QMDTO q = questList.get(questionId);
                DetailItem detItem = new DetailItem();
                detItem.setQuestionDTO(q);
                detItem.setCategoryId(cat.Id);
                detItem.setQuestionText(q.Txt);
                detItem.setVisible(q.IsVis);
                detItem.setHelpText(q.HT);
                detItem.setQuestionId(q.Id);
                detItem.setQuestionType(QuestionType.questionTypeOf(q.QTID));
                boolean isRequired = isQuestionRequired(detItem);
                detItem.setAnswerRequired(isRequired);
                detItem.setDefaultRequired(isRequired);
                detItem.setCollectorType(getCollectorType(detItem.getQuestionId()));
                if (q.Ans != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Integer ans : q.Ans) {
                        AMDTO answer = answerList.get(ans);
                        if (answer != null) {
                            if (answer.IsVis) {
                                // For example, visible answers "Yes" and "No" plus a hidden "N/A"
                                // give "Yes;No"; the separator goes only between entries.
                                if (!sb.toString().isEmpty()) {
                                    sb.append(';');
                                }
                                sb.append(answer.Txt);
                            }
                        } else {
                            // error on getting an answer, should never happen.
                            String logStr = "Could not find answer " + ans + " for question " + q.Id;
                            Log.v(TAG, "fillDetails - " + logStr);
                        }
                    }
                    detItem.setAnswerValues(sb.toString());
                }
                // Answer, default and note start as empty strings, not null, so isReportComplete
                // counts these as unanswered.
                detItem.setAnswerText("");
                detItem.setDefaultValue("");
                detItem.setNoteText("");
                if (details == null) {
                    details = new ArrayList<>(50);
                }
                details.add(detItem);
            }
        }
    }

    /**
     * Built once; later changes to the details list are not reflected. If two details share a
     * question id, the later one wins.
     */
    private void initializeDetailLookup(){
        // Lookup table for looking up DetailItems from questionId's
        int len = details.size();
        // initialize lookup table
        if (null == detailLookup) {
            detailLookup = new SparseArray<>(len);
            for (DetailItem detailItem : details) {
                detailLookup.put(detailItem.getQuestionId(),detailItem);
            }
        }
    }

	/**
	 * Populates the fields of an existing report from the user database.
	 * Here are the setup steps:
	 *   1. Load the report header by its guid
	 *   2. Populate the header fields (location etc)
	 *   3. Populate the details
	 * @param prdb
	 *
	 */
	public void populateExistingReport(ProgramDBHelper prdb, ReportItemInitParams params) {
        // Throws when the stored header cannot be found. Stored answers for single-choice and
        // dropdown questions, and for multi-select questions, are converted through the answer
        // tables before being set; other types are copied as they are. Stored rows whose question
        // is not in this assessment's details are skipped.
        UserDBHelper userDb = UserHelper.getCurrentUserDB();
        mediaFiles = new ArrayList<>(10);
        if (userDb != null) {
            // 1. Load the report header
            ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(
                userDb, params.currentReportGuid, true);
            if (dto == null) {
                Log.d("REPORT_ITEM", "ReportItem.populateExistingReport - dto is null");
                throw new RuntimeException("Could not access Report Header from the database.");
            }
            // From here on, repHdrGuid and every later save refer to the stored header rather than
            // the random one built by the constructor.
            reportHeader = dto;
            isComplete = reportHeader.isComplete;
            repHdrGuid = dto.ReportHeaderGuid;
            // 2. Populate the header fields (location etc)
            subject.setValue(dto.Subject);
            LocationType loc = new LocationType();
            loc.value = LocationMobileDTOStorage.getLocationTypeName(prdb, dto.LocationTypeId);
            setLocType(loc);
            Subject subj = new Subject();
            subj.value = dto.Subject;
            setSubject(subj);
            OpArea opa = new OpArea();
            opa.value = OpAreaMobileDTOStorage.getOpAreaName(prdb, dto.OpAreaId);
            setOpArea(opa);
            // 3. Populate the details
            List<ReportDetailMobileDTO> repDTOList =
                ReportDetailMobileDTOStorage.getDetails(userDb, repHdrGuid);
            if (null != repDTOList) {
                int len = repDTOList.size();
                for (int i = 0; i < len; i++) {
                    ReportDetailMobileDTO repDTO = repDTOList.get(i);
                    DetailItem item = detailLookup.get(repDTO.QuestionId);
                    if (null != item) {
                        QuestionType qType = item.getQuestionType();
                        switch (qType) {
                            case choice:
                            case dropdownlist:
                                item.setAnswerText(AnswerMobileDTOStorage.getAnswerText(
                                    prdb, item.getQuestionId(), repDTO.AnswerText));
                                break;
                            case mult:
                                item.setAnswerText(AnswerMobileDTOStorage.getMultAnswerText(
                                    prdb, item.getQuestionId(), repDTO.AnswerText));
                                break;
                            default:
                                item.setAnswerText(repDTO.AnswerText);
                        }
                        item.setDefaultValue("");
                        item.setNoteText(repDTO.Note);
                        item.setId(repDTO.Id);
                        // An image question's answer text is collected into mediaFiles so the
                        // media list matches what was loaded.
                        if (hasImage(item)) {
                            mediaFiles.add(item.getAnswerText(false));
                        }
                    }
                }
            }
            // Holds the restored record only when it actually changed something; otherwise it
            // stays null until the next autosave call creates a new one.
            autoSaveData = restoreFromAutoSave();
        }
    }

    /**
     * Restore autosaved data if present.
     */
    private AutoSaveData restoreFromAutoSave(){
      // Autosaved values override the ones just loaded from the database. A location is applied
      // only when latitude, longitude and MGRS are all present. The pseudo-items for subject,
      // location type and operational area are skipped in the detail loop. The record is returned
      // only if at least one value was applied.
      AutoSaveData retVal = null;
      String value;

      AutoSaveData data = AutoSaveData.loadAutoSaveData(repHdrGuid);
      if (null != data){
        value = data.getSubject();
        if (null != value){
          subject.setValue(value);
          retVal = data;
        }
        value = data.getLocType();
        if (null != value){
          loctype.setValue(value);
          retVal = data;
        }
        value = data.getOpArea();
        if (null != value){
          oparea.setValue(value);
          retVal = data;
        }

        Double lat = data.getLat();
        Double lon = data.getLon();
        String mgrs = data.getMgrs();
        if (null != mgrs && null != lat && null != lon) {
            setLocation(lat, lon, mgrs);
            retVal = data;
        }

        for (DetailItem item: details ){
           if (item.isLocType() || item.isOpArea() || item.isSubject()){
              continue;
          }
          int id = item.getQuestionId();
          String answer = data.getAnswerForId(id);
          if (null != answer) {
              item.setAnswerText(answer);
              // An empty autosaved answer means the user cleared it, so the item is flagged
              // deleted; saveReport uses that flag to remove or keep the stored row.
              if (answer.isEmpty()) {
                item.setAnswerDeleted(true);
              } else {
                  if (hasImage(item)) {
                      mediaFiles.add(item.getAnswerText(false));
                  }
              }
              retVal = data;
          }
       }
        String imageList = data.getImageList();
        if (null != imageList && !imageList.isEmpty()){
            setImageFiles(imageList);
            retVal = data;
        }
      }

      return retVal;
    }

    /**
     * apply the business rules when we enter the report
     */
    public boolean applyBusinessRules(){
        // Every detail is first reset to its default, and then the question DTOs are passed to the
        // native engine together. Exceptions are printed and swallowed, so the result is true
        // whenever the program database exists and false only when it does not.
        boolean z = false;
        DetailItem.clearChangeList();
        ProgramDBHelper db = UserHelper.getProgramDB(programId);
        if (null != db) {
            List<QMDTO> detList = new ArrayList<>(details.size());
            try {
                for (DetailItem d : details) {
                    d.resetToDefault();
                    QMDTO dto = d.getQuestionMobileDTO();
                    detList.add(dto);
                }
                NativeApplyRules(detList);
                runGC();
                if (isJCEETracing){
                    setTraceProfiling(false,"");
                }
                if (firstEntry) {
                    firstEntry = false;
                    // Only existing reports write the computed completion to the header row, and
                    // only when that row is already present in the user database.
                    this.isComplete = isReportComplete();
                    // Only existing reports persist the completion state here
                    if (!newReport) {
                        reportHeader.isComplete = isComplete;
                        UserDBHelper userDb = UserHelper.getCurrentUserDB();
                        if (null != userDb) {
                            ReportHeaderMobileDTOStorage rhStore = new ReportHeaderMobileDTOStorage();
                            if (rhStore.dbExists(userDb, reportHeader)) {
                                rhStore.dbUpdate(userDb, reportHeader);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            z = true;
        }
        return z;
    }

    /**
     * Tests an entered answer against the question's validation rule.
     * @param questionId
	 * @return an empty string, if no errors, or a message
     */
    public String enterQuestionAnswered(final int questionId, final String newAnswer){
		// Looks up the question-scoped "Validation" rule. A rule of three or more space-separated
		// tokens has its second token replaced by the quoted answer before it goes to the engine.
		// For example, "A B C" with answer 42 becomes A "42" C. With no rule, or a rule of two
		// tokens or fewer, the result is an empty string.
		String retVal = "";
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
					"Question");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "Validation");
				// get the validation rule
				String validationRule =
					SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId, questionId);
				if (null != validationRule && !validationRule.isEmpty()) {
					String [] ruleStrings = SPACE_PATTERN.split(validationRule);
					if (ruleStrings.length > 2){
						ruleStrings[1] = "\"" + newAnswer + "\"";
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < ruleStrings.length; i++) {
							sb.append(ruleStrings[i]);
							sb.append(' ');
						}
						retVal = NativevalidateAnswer(sb.toString().trim());
						if (isJCEETracing){
							setTraceProfiling(false,"");
						}
					}
				}
			}
		}
		return retVal;
    }

	/**
	 * Get the applied input restrictions
	 * @param di the detail item to check.
	 * @return 1 (text input) if no restrictions applied,
	 * or 12290 (signed decimal number input) for numeric questions.
	 */
	public int getQuestionSIP(DetailItem di){
		// The stored "SIP" expression is compared after its first character is dropped; any text
		// other than Numeric keeps the default result of 1.
		int retVal=1;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
					"Question");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "SIP");
				// get the SIP
				String validationRule =
					SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId, di.getQuestionId());
				if (null != validationRule && !validationRule.isEmpty()) {
					// remove the first character prefix.
					validationRule = validationRule.substring(1);
					if ("Numeric".equals(validationRule)){
						retVal = 12290;
					}
				}
			} else {
				Log.v(TAG, "getQuestionSIP(): user db is NULL!!!");
			}
		} else {
			Log.v(TAG, "getQuestionSIP(): program db is NULL!!!");
		}
		return retVal;
	}

	/**
	 * Check if a question is locked.
	 * @param di the detail item to check.
	 * @return true if locked
	 */
	public boolean isQuestionLocked(DetailItem di){
		// Locked only when the "IsLocked" expression is exactly "1"; a missing database or binding
		// gives false.
		boolean retVal=false;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
					"Question");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "IsLocked");
				String validationRule =
					SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId, di.getQuestionId());
				if (null != validationRule && !validationRule.isEmpty()) {
					retVal = "1".equals(validationRule);
				}
			}
		}
		return retVal;
	}

	/**
	 * Get the collector type for a question ID
	 * @param questionId The question ID to check for the collector type
	 * @return the collector type
	 */
	public String getCollectorType(int questionId){
		// Reads the same "SIP" binding as getQuestionSIP but returns the text itself with its
		// first character removed. The result is an empty string only when a database is missing;
		// otherwise it is whatever the lookup returned.
		String retVal="";
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
						"Question");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "SIP");
				// get the SIP
				retVal = SlotBindingMobileDTOStorage.getSlotExpression(
					db, slotTypeId, questionId);
				if (null != retVal && !retVal.isEmpty()) {
					// remove the first character prefix.
					retVal = retVal.substring(1);
				}
			}
		}
		return retVal;
	}

	/**
	 * Get if a question is required
	 * @param di the detail item to check.
	 * @return a boolean if required
	 */
	public boolean isQuestionRequired(DetailItem di){
		// Required only when the "RequiredAnswer" expression is exactly "1". fillDetails uses this
		// result for both the current and the default required flag.
		boolean retVal=false;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
					"Question");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "RequiredAnswer");
				// get the Required
				String validationRule =
					SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId,
						di.getQuestionId());
				if (null != validationRule && !validationRule.isEmpty()) {
					retVal = "1".equals(validationRule);
				}
			}
		}
		return retVal;
	}

	/**
	 * A case-sensitive exact match of the collector type against Picture, Sketch or Signature; a
	 * null item or a null type gives false.
	 */
	static public boolean hasImage(DetailItem detItem){
		boolean retVal = false;
		if (null != detItem) {
			String collType = detItem.getCollectorType();
			if (null != collType) {
				retVal = collType.equals("Picture") ||
					    collType.equals("Sketch") ||
					    collType.equals("Signature");
				}
		}
		return retVal;
	}

    public String enterQuestionPresented(DetailItem di){
		// Unlike getCollectorType, the expression is returned exactly as stored, without dropping
		// its first character. It is read from the "SIP" slot type in the "DefaultValue" scope.
		String retVal="";
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb,
					"DefaultValue");
				int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb,
					asmntScopeId, "SIP");
				retVal = SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId, di.getQuestionId());

			}
		}
		return retVal;
    }

	public ArrayList<DetailItem> getDetails() {
		return details;
	}


	/**
	 * Gets collections of currently visible collection
	 * of details
	 *
	 * @return the visible subset of details
	 */
	public ArrayList<DetailItem> getVisibleDetails(int catId) {
		// With catId -1, pseudo-items for whichever header fields are visible come first and every
		// visible detail follows. Any other id gives only that category's visible details and no
		// header items. The pseudo-items are new objects on each call, so edits made to them do
		// not change the header fields.
		ArrayList<DetailItem> retVal = new ArrayList<>(25);

		if (catId == -1) {
			if (subject.isVisible()) {
				DetailItem subjItem = new DetailItem();
				subjItem.setAnswerText(subject.getValue());
				subjItem.setQuestionText(subject.getDisplayName());
				subjItem.markAsSubject();
				subjItem.setVisible(subject.isVisible());
				subjItem.setAnswerRequired(subject.isRequired());
				retVal.add(subjItem);
			}
			if (loctype.isVisible()) {
				DetailItem locItem = new DetailItem();
				locItem.setAnswerText(loctype.getValue());
				locItem.setQuestionText(loctype.getDisplayName());
				locItem.markAsLocType();
				locItem.setVisible(loctype.isVisible());
				locItem.setAnswerRequired(loctype.isRequired());
				retVal.add(locItem);
			}
			if (oparea.isVisible()) {
				DetailItem opItem = new DetailItem();
				opItem.setAnswerText(oparea.getValue());
				opItem.setQuestionText(oparea.getDisplayName());
				opItem.markAsOpArea();
				opItem.setVisible(oparea.isVisible());
				opItem.setAnswerRequired(oparea.isRequired());
				retVal.add(opItem);
			}
		}
		for (DetailItem di : details) {
			if (catId == -1) { // cat is -1, we want them all!!!
				if (di.isVisible()) {
					retVal.add(di);
				}
			} else { // we want only questions from a specific catId
				if (di.getCategoryId() == catId) {
					if (di.isVisible()) {
						retVal.add(di);
					}
				}
			}


		}
		return retVal;
	}

	/**
	 * Updates the program ID
	 * @param progId updated program ID
	 */
    public void setProgId(int progId){
		programId = progId;
	}

	public int getProgId() {
		return programId;
	}

    /**
     * A missing sector is looked up on demand; if the lookup fails, the non-positive value is
     * returned.
     */
    public int getSectId(){
        if (sectorId <= 0){
            setSectorId(-1 /* to lookup */);
        }
        return sectorId;
    }

    public String getSectorName(){
        ProgramDBHelper db = UserHelper.getProgramDB(programId);
        String retVal = "";
        if (null != db) {
            retVal = SectorMobileDTOStorage.getSectorName(db, getSectId());
        } else {
            Log.v(TAG, "getSectorName(): program db is NULL!!!");
        }
		return retVal;
    }

	public int getAsmntId() {
		return assessmentId;
	}

	public int getProgKey() {
		return progKey;
	}

	public String getAssessmentName(){
		return assessmentName;
	}

    /**
     * Check if the report is complete by looping over all visible and required items
     *The outcome of this evaluation can be either COMPLETE or NOT_COMPLETE.
     *
     * @return a boolean
     */
    public boolean isReportComplete(){
        // Header fields are checked first, and only a required field whose value is null or empty
        // fails. Details then fail only when required, visible and holding an empty, non-null
        // answer. For example, a required visible question with answer "" makes the report
        // incomplete, while a required hidden one does not.
        boolean retVal = true;
        if (isSubjectRequired() && (subject.value == null || subject.value.isEmpty())){
            retVal = false;
        } else if (isOpAreaRequired() && (oparea.value == null || oparea.value.isEmpty())){
            retVal = false;
        } else if (isLocTypeRequired() && (loctype.value == null || loctype.value.isEmpty())){
            retVal = false;
        } else {
            for (DetailItem item : details) {
                if (retVal) {
                    if (item.isAnswerRequired()) {
                        if (item.isVisible()) {
                             if (item.getAnswerText(false) != null && item.getAnswerText(false).isEmpty()){
                                retVal = false;
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * A null list is ignored, so callers cannot clear the header's image list through this method.
     */
    public void setImageFiles(String imageFiles) {
    	if (imageFiles != null) {
    		reportHeader.ImageFiles = imageFiles;
    	}
    }

    /**
     * Null or empty names are ignored; otherwise the record is created if needed, extended and
     * written at once.
     */
    public void addImageToAutoSave(final String filename){
       if (null != filename && !filename.isEmpty()) {
          initAutoSaveData();
          autoSaveData.addImage(filename);
          autoSave();
       }
    }


    public void autoSaveSubject(final String answerText){
        initAutoSaveData();
        autoSaveData.setSubject(answerText);
        autoSave();
    }

    public void autoSaveLocType(final String answerText){
        initAutoSaveData();
        autoSaveData.setLocType(answerText);
        autoSave();
    }

    public void autoSaveOparea(final String answerText){
        initAutoSaveData();
        autoSaveData.setOpArea(answerText);
        autoSave();
    }

    public void autoSaveLocation(double lat, double lon, String mgrs){
        initAutoSaveData();
        autoSaveData.setLocation(lat, lon, mgrs);
        autoSave();
    }

    /**
     * The image flag comes from the question's collector type; unknown question ids are dropped
     * without saving.
     */
    public void autoSaveAnswerForId(final int detailId, final String newAnswer){
        DetailItem detail = getDetail(detailId);
        if (null!=detail) {
            autoSaveAnswerForId(detailId, newAnswer, hasImage(detail));
        }
    }

    public void autoSaveAnswerForId(final int detailId, final String newAnswer, boolean answerIsImage){
        initAutoSaveData();
        autoSaveData.setAnswerForId(detailId, newAnswer, answerIsImage);
        autoSave();
    }

	/**
	 * Save a separated list of image files to the auto save data
	 * @param imageList a separated list of image files.
	 */
	public void setAutoSaveImageList(final String imageList){
		// Null is ignored, but an empty string is stored; restoreFromAutoSave then skips it
		// because it is empty.
		if (null != imageList){
		   initAutoSaveData();
		   autoSaveData.setImageList(imageList);
		   autoSave();
		}
	}

    /**
     * Lazily creates the record under the current header GUID; every autoSave entry point calls
     * this first.
     */
    private void initAutoSaveData(){
        if (null == autoSaveData){
           autoSaveData = new AutoSaveData(repHdrGuid);
        }
    }

    /**
     * Called after a successful save so stale edits are not replayed the next time the report is
     * opened.
     */
    public void deleteAutoSave(){
        if (null != autoSaveData){
            autoSaveData.delete();
            autoSaveData = null;
        }
    }

    public void autoSave(){
       if (null!=autoSaveData){
          autoSaveData.autoSave();
       }
    }


    public String getImageFiles(){
        String retVal="";
	if (null != reportHeader){
		retVal =  reportHeader.ImageFiles;
	}
	return retVal;
    }

    /**
     * Prefers the custom entry's DisplayName and falls back to its Name; an empty string means no
     * database or no entry.
     */
    protected static String getCustomDisplayName(int progId, String customName){
        String retVal = "";
        ProgramDBHelper db = UserHelper.getProgramDB(progId);
        if (null != db) {
            CustomMobileDTO customKey =
                CustomMobileDTOStorage.getCustomMobileDTO(db, customName);
            if (null != customKey) {
                if (null != customKey.DisplayName && !customKey.DisplayName.isEmpty()) {
                    retVal = customKey.DisplayName;
                } else {
                    retVal = customKey.Name;
                }
            }
        } else {
            Log.v(TAG, "getCustomDisplayName(): program db is NULL!!!");
        }
		
        return retVal;
    }

   /**
    * False when the program database or the named custom entry is missing.
    */
   protected static boolean isCustomVisible(int progId, String customName){
       boolean retVal = false;
       ProgramDBHelper db = UserHelper.getProgramDB(progId);
       if (null != db) {
           CustomMobileDTO customKey =
               CustomMobileDTOStorage.getCustomMobileDTO(db, customName);
           if (null != customKey ) {
              retVal = customKey.Visible;
            }
       }
       return retVal;
   }

   protected static boolean isCustomRequired(int progId, String customName){
     boolean retVal = false;
     ProgramDBHelper db = UserHelper.getProgramDB(progId);
     if (null != db) {
        CustomMobileDTO customKey =
          CustomMobileDTOStorage.getCustomMobileDTO(db, customName);
        if (null != customKey ) {
           retVal = customKey.Required;
        }
     }
     return retVal;
   }

    /**
     * init reloads the display name, visibility and required flag from the program database, so
     * replacing the object discards any earlier setVisible or setRequired calls.
     */
    private void setLocType(LocationType loctype) {
        this.loctype = loctype;
        this.loctype.init();
    }

    public LocationType getLocType(){
        return loctype;
    }

    private void setSubject(Subject subject){
        this.subject = subject;
        this.subject.init();
    }

    public Subject getSubject(){
        return subject;
    }

    private void setOpArea(OpArea oparea){
        this.oparea = oparea;
        this.oparea.init();
    }

    public OpArea getOpArea(){
        return oparea;
    }

    public boolean isOrphaned(){
        return isOrphaned;
    }

    /**
     * Builds a Location with an empty provider name from the header's stored coordinates.
     */
    public Location getLocation(){
        Location retVal = new Location("");
        retVal.setLatitude(reportHeader.GPSLat);
        retVal.setLongitude(reportHeader.GPSLon);
        return retVal;
    }

    public String getLocationString() {
        return String.valueOf(reportHeader.GPSLat) + ", " + reportHeader.GPSLon;
    }

    public String getMGRSString(){
        return reportHeader.GPSMGRS;
    }

    public void setLocation(double latitude, double longitude, String mgrs){
        reportHeader.GPSLat = latitude;
        reportHeader.GPSLon = longitude;
        reportHeader.GPSMGRS = mgrs;
    }

    public boolean isLocationValid(){
        return reportHeader.isLocationValid();
    }

    /**
     * Deletes the detail rows first, then the header row, then the report's files. Without a user
     * database, nothing is removed.
     */
    public void Delete() {
        UserDBHelper db = UserHelper.getCurrentUserDB();
        if (null != db) {
            String guid = reportHeader.ReportHeaderGuid;
            ReportDetailMobileDTOStorage.deleteDetailsByGuid(db, guid);
            ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();
            repHdrStore.dbDeleteMe(db, reportHeader);
			FileUtils.deleteAssessmentFilesDirectories(guid);
        } else {
            Log.v(TAG, "Delete(): program db is NULL!!!");
        }
	}

    /**
     * Saving runs on an AsyncTask; the result reaches the OnReportSavedListener only after the
     * autosave record has been deleted.
     */
    public void Save() {
        try {
			new SaveReportTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty result means success and "stop" means a logout was requested; anything else is an
     * error message. The response is read with a Simple XML Persister using DateMatcher, in
     * non-strict mode. With includeImages, header images are sent first and then answer images. A
     * failure ends only the loop it occurs in, and any gap between the sent and succeeded counters
     * becomes the error.
     */
    private String postReport(final IntentService intentService, final boolean keepLock, final boolean includeImages) {
        final Resources res = CollectApp.getCollectResources();
        String retVal = "";
        if (ReportAdapter.shouldStopAndLogout()) {
            intentService.stopSelf();
            retVal = "stop";
        } else { // we have read access, go to work
            // Keep SingletonReportHelper in sync with this report
            SingletonReportHelper.getInstance().replaceAssessment(this);
            // Posts the header with the lock kept or released as asked; the caller later releases
            // the stream in the final block of this method.
            ResourceHelper.HttpResponseStream postData =
                    WebServiceHelper.postAssessment(reportHeader, keepLock, true);
            if (postData.httpStream != null) {
				Matcher matcher = new DateMatcher();
                Serializer serializer = new Persister(matcher);
                try {
                    PostAssessmentDataResponse resp =
                        serializer.read(PostAssessmentDataResponse.class, postData.httpStream, false);
                    if (resp != null) {
                        boolean bRet = resp.ErrorCode == EGRTErrorCode.NoError;
                        boolean faulted = !bRet;
                        if (faulted) {
                            // a new or checked out report that is not locked is not a fault
                            if (reportHeader.getStatus() == 0L || reportHeader.getStatus() == 32L) {
                                if (resp.FaultMessage.contains("Invalid checkout state: Not Locked")) {
                                    faulted = false;
                                }
                            }
                        }
                        if (faulted) {
                            retVal = resp.FaultMessage;
                        } else if (includeImages) {
                            // A failed header image breaks only this loop; answer images below are
                            // still attempted, and the counters decide the final result.
                            List<File> fileList = reportHeader.getImages();
                            int imageSentCount = 0;
                            int imageOkCount = 0;
                            String imgError = "";
							if (fileList != null) {
								for (File f : fileList) {
									if (ReportAdapter.shouldStopAndLogout()) {
										intentService.stopSelf();
										return "stop";
									}
									// send each image by chunk
									imageSentCount++;
									imgError = sendHeaderImage(f, serializer);
									// Empty message means all went well
									if (imgError != null && imgError.isEmpty()) {
										imageOkCount++;
									} else {
										break;
									}
								}
							}
							UserDBHelper userDb = UserHelper.getCurrentUserDB();
							String reportHdrGuid = reportHeader.ReportHeaderGuid;
							String imagePattern = FileUtils.getImagePattern(reportHdrGuid);

							//Let's loop and check all the images
							if (null != userDb) {
								List<String> imgList =
									ReportDetailMobileDTOStorage.getImagesForReport(userDb,
										reportHeader.ReportHeaderGuid, imagePattern);
								for (String imageData : imgList) {
									if (null == imageData) {
										continue;
									}
									if (imageData.isEmpty()) {
										continue;
									}
									if (ReportAdapter.shouldStopAndLogout()) {
										intentService.stopSelf();
										return "stop";
									}
									imageSentCount++;
									// Each record is "path;questionId", for example
									// "/media/a.jpg;42", so vals[1] must parse as an integer.
									String[] vals = SEMI_COLON_PATTERN.split(imageData);
									String imgPath = vals[0];
									imgError = sendAnswerImage(
										new File(imgPath), Integer.parseInt(vals[1]), serializer
									);
									if (imgError != null && imgError.isEmpty()) {
										imageOkCount++;
										// Reload image thumbnail with 200 x 200 dimensions
										WebServiceHelper.getThumbnail(
											repHdrGuid,
											FileUtils.getImageMediaGuid(imgPath),
											200, 200,
											true,
											true
										);
									} else {
										break;
									}
								} // for each image
								// For example, three sent and two succeeded yields the send-image
								// error followed by the last image error.
								if (imageSentCount != imageOkCount) {
									retVal = res.getString(R.string.error_send_image) + imgError;
								} else {
									retVal = "";
								}
							} // user is not null
						} else {
							retVal = ""; // report data OK and no images to send
						}
					} // ResponseData is not null
				} catch (Exception e) {
					e.printStackTrace();
					// Known exceptions are mapped to their message first; otherwise the raw HTTP
					// result, if any, is preferred over the exception text.
					String ex = WebServiceHelper.checkExpectedException(e);
					if (ex != null) {
						retVal = ex;
					} else if (postData.httpResult != null && !postData.httpResult.isEmpty()) {
						retVal = res.getString(R.string.error_send_asmnt) + postData.httpResult;
					} else {
						retVal = res.getString(R.string.error_send_asmnt) + e.getMessage();
					}
				}
			} else if (postData.httpResult != null && !postData.httpResult.isEmpty()) {
				retVal = res.getString(R.string.error_send_asmnt) + postData.httpResult;
            } else {
                retVal = res.getString(R.string.error_send_asmnt) + res.getString(R.string.error_no_data);
            }
            if (null != postData){
                if (null != postData.httpStream){
                    WebServiceHelper.releaseStream(postData.httpStream);
                }
            }
        }
        return retVal;
    }


    /**
     * Sends the report to the web service.
     *
     * @param intentService the calling intent service.
     */
    public String sendMe(final IntentService intentService){
        // The location type and operational area names must both resolve to ids. The first post
        // sends data and images while keeping the lock; only if it returns empty does a second
        // post release the lock without images. Success sets status 256 in the user database. The
        // final message is persisted and the cached copy refreshed, except when a "stop" exits
        // early.
        String retVal = "Error";
	    ProgramDBHelper db = UserHelper.getProgramDB(reportHeader.ProgramId);
        final Resources res = CollectApp.getCollectResources();
        if (ReportAdapter.shouldStopAndLogout()) {
            intentService.stopSelf();
            retVal = "stop";
        } else { // we have read access, go to work
            if (null != db) {
                // Validate input key value.
                if (LocationMobileDTOStorage.getLocationTypeId(db,loctype.getValue()) != -1
                   && OpAreaMobileDTOStorage.getOpAreaId(db,oparea.getValue()) != -1){
                    // Reset any previous error.
                    setSendErrorMessage("");
                    // Set only after validation passes, and cleared below once posting finishes
                    // without a "stop".
                    isUploading = true;
                    // post the report with its images, keeping the lock
                    retVal = postReport(intentService, true, true);
                    if (ReportAdapter.shouldStopAndLogout()) {
                        intentService.stopSelf();
                        return "stop";
                    }
                    if (retVal.isEmpty()) {
                        // UnLock - do not include images
                        retVal = postReport(intentService, false, false);
                    }
                    if (retVal.isEmpty()) {
                        if (ReportAdapter.shouldStopAndLogout()) {
                            intentService.stopSelf();
                            return "stop";
                        }
                        // The status changes only after both posts succeed; a failed database
                        // update turns the result back into "Error".
                        reportHeader.setStatus(256L);
                        UserDBHelper userDb = UserHelper.getCurrentUserDB();
                        if (null != userDb) {
                            ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();
                            boolean ok = repHdrStore.dbUpdate(userDb, reportHeader);
                            if (!ok) {
                                retVal = "Error";
                            }
                        } else {
                            retVal = "Error";
                        }
                    }
                } else {
                    // Populate error message
                    retVal = res.getString(
                        R.string.error_send_invalid_data,
                        loctype.getDisplayName(),
                        oparea.getDisplayName());
                }
            } else {
                Log.v(TAG, "SendProgramTask(): program db is NULL!!!");
            }
            // Persist error message.
            setSendErrorMessage(retVal);
            // setSendErrorMessage just above writes this result, even an empty one, to the header
            // row before the upload flag is cleared.
            isUploading = false;
            // Make sure any recorded errors are copied to SingletonReportHelper
            SingletonReportHelper.getInstance().replaceAssessment(this);
        }
        return retVal;
    }

    private String sendHeaderImage(File f, Serializer serializer) {
        String retVal = "";

        try {
            if (f.getName() != null && !f.getName().isEmpty() && f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                // The whole file is read into one array in a single read call before posting.
                byte[] img = new byte[(int) (f.length() + 1L)];
                fis.read(img);
                fis.close();
                String imgFileName = f.getName();
                // strip off the file extension, not needed at this time
                int idx = imgFileName.lastIndexOf('.');
                // A name without a dot returns the name itself, which callers treat as a failure
                // because it is not empty. A name starting with a dot returns an empty string
                // without sending, which counts as success.
                if (idx == -1) {
                    retVal = imgFileName;
                } else if (idx == 0) {
                    retVal = "";
                } else {
                    imgFileName = imgFileName.substring(0, idx);
                    HashMap<String, Object> hashMap =
                        WebServiceHelper.postImagePortion(
                            img, reportHeader, imgFileName, false, true);
                    ResourceHelper.HttpResponseStream imgRetVal =
                        (ResourceHelper.HttpResponseStream) hashMap.get("inputstream");
                    // The post helper returns a map: "inputstream" holds the response stream and
                    // "retVal" holds an error text used when no stream came back.
                    retVal = (String)hashMap.get("retVal");
                    if (imgRetVal != null) {
                        try {
                            PostAssessmentMediaPortionResponse imgResp =
                                serializer.read(PostAssessmentMediaPortionResponse.class,
                                        imgRetVal.httpStream, false);
                            if (imgResp != null) {
                                // DataAlreadyPresent counts as success, so resending an image that
                                // is already on the server does not fail the report.
                                boolean bRet =
                                    imgResp.ErrorCode == EGRTErrorCode.NoError ||
                                        imgResp.ErrorCode == EGRTErrorCode.DataAlreadyPresent;
                                Log.v("Image", "PostMediaResponse: " +
                                    "ErrCode=" + imgResp.ErrorCode + " FaultMessage=" + imgResp.FaultMessage);
                                if (!bRet) {
                                    retVal = imgResp.FaultMessage;
                                }
                            }
                        } catch (Exception e) {
                            String ex = WebServiceHelper.checkExpectedException(e);
                            if (ex != null) {
                                retVal = ex;
                            } else {
                                retVal = WebServiceHelper.convertStreamToString(imgRetVal.httpStream);
                            }
                        }
                        WebServiceHelper.releaseStream(imgRetVal.httpStream);
                    } else if (retVal == null || retVal.isEmpty()) {
                        final Resources res = CollectApp.getCollectResources();
                        retVal = res.getString(R.string.error_webservice_error);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String ex = WebServiceHelper.checkExpectedException(e);
            if (ex != null) {
                retVal = ex;
            } else {
                retVal = e.getMessage();
            }
        }
        return retVal;
    }

    /**
     * Same steps as sendHeaderImage, but the portion is posted against a question id. With no
     * stream, the HTTP result text or a generic web-service error is returned.
     */
    private String sendAnswerImage(File f, int questionId, Serializer serializer) {
        String retVal = "";
        try {
            if (f.getName() != null && !f.getName().isEmpty() && f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                byte[] img = new byte[(int) (f.length() + 1L)];
                fis.read(img);
                fis.close();
                String imgFileName = f.getName();
                // strip off the file extension, not needed at this time
                int idx = imgFileName.lastIndexOf('.');
                if (idx == -1) {
                    retVal = imgFileName;
                } else if (idx == 0) {
                    retVal = "";
                } else {
                    imgFileName = imgFileName.substring(0, idx);
					ResourceHelper.HttpResponseStream imgRetVal =
						WebServiceHelper.postAnswerMediaPortion(
							img, reportHeader, questionId, imgFileName, false, true);
					if (imgRetVal.httpStream != null) {
						try {
							PostAssessmentMediaAnswerPortionResponse imgResp =
								serializer.read(PostAssessmentMediaAnswerPortionResponse.class,
									imgRetVal.httpStream, false);
							if (imgResp != null) {
								boolean bRet =
									imgResp.ErrorCode == EGRTErrorCode.NoError ||
										imgResp.ErrorCode == EGRTErrorCode.DataAlreadyPresent;
								if (!bRet) {
									retVal = imgResp.FaultMessage;
								}
							}
                        } catch (Exception e) {
                            e.printStackTrace();
                            String ex = WebServiceHelper.checkExpectedException(e);
                            if (ex != null) {
                                retVal = ex;
                            } else if (imgRetVal.httpResult != null && !imgRetVal.httpResult.isEmpty()) {
                                retVal = imgRetVal.httpResult;
                            } else {
                                retVal = e.getMessage();
                            }
                        }
                        WebServiceHelper.releaseStream(imgRetVal.httpStream);
                    } else if (imgRetVal.httpResult != null && !imgRetVal.httpResult.isEmpty()) {
                        retVal = imgRetVal.httpResult;
                    } else {
                        final Resources res = CollectApp.getCollectResources();
                        retVal = res.getString(R.string.error_webservice_error);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String ex = WebServiceHelper.checkExpectedException(e);
            if (ex != null) {
                retVal = ex;
            } else {
                retVal = e.getMessage();
            }
        }
        return retVal;
    }

    public void setOnReportSavedListener(OnReportSavedListener onReportSavedListener) {
        this.onReportSavedListener = onReportSavedListener;
    }

    private ReportItem.OnReportSavedListener getOnReportSavedListener(){
		return onReportSavedListener;
	}

	public boolean isReportDirty(){
		return reportDirty;
	}

	public boolean isHeaderDirty(){
		return headerDirty;
	}

    /**
     * Always returns an empty string. Blank location type or operational area values store
     * Integer.MIN_VALUE, while a name that does not resolve to a positive id leaves the old id. A
     * blank subject leaves the old subject. A status of -1 becomes 0. The header is inserted or
     * updated, and then each detail row is added, updated or removed.
     */
    protected String saveReport(ProgramDBHelper db){
        String retVal = "";

        if (null != db) {
            // Set the locationTypeId
			if (null != loctype && null!=loctype.getValue() && !loctype.getValue().isEmpty()) {

				int val = LocationMobileDTOStorage.getLocationTypeId(db, loctype.getValue());
				if (val > 0) {
					reportHeader.LocationTypeId = val;
				}
			} else {
				reportHeader.LocationTypeId = Integer.MIN_VALUE;
			}

            // Set the subject
			if (null != subject && null!=subject.getValue() && !subject.getValue().isEmpty()) {
				reportHeader.Subject = subject.getValue();
			}

            // Set the operational area
			if (null != oparea && null!=oparea.getValue() && !oparea.getValue().isEmpty()) {
				int val = OpAreaMobileDTOStorage.getOpAreaId(db, oparea.getValue());
				if (val > 0) {
					reportHeader.OpAreaId = val;
				}
			} else {
				reportHeader.OpAreaId = Integer.MIN_VALUE;
			}
            reportHeader.Details = new ArrayList<>(50);
            if(reportHeader.getStatus()==-1){
                reportHeader.setStatus(0L);
            }
            reportHeader.DeviceGuid = DeviceHelper.getDeviceId();
            this.isComplete = isReportComplete();
            reportHeader.isComplete = isComplete;
            reportHeader.LastSendError ="";
            UserDBHelper userDb = UserHelper.getCurrentUserDB();
            if (null != userDb) {
                ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();
                if (repHdrStore.dbExists(userDb, reportHeader)) {
                    repHdrStore.dbUpdate(userDb, reportHeader);
                } else {
                    // The id from the insert is stored so that the detail rows built below carry
                    // the new header id.
                    reportHeader.Id = (int) repHdrStore.dbInsert(userDb, reportHeader);
                }
                // persist all questions if any ...
                // newly restored item needs to also have the answers persisted
                ReportDetailMobileDTOStorage repDetStore = new ReportDetailMobileDTOStorage();

				for (DetailItem di: details){
				   ReportDetailMobileDTO rptDet =
				              ReportDetailMobileDTOStorage.getReportDetailMobileDTO(db,
                                      reportHeader.ReportHeaderGuid, reportHeader.Id, di.getId(),
                                      di.getQuestionId(), di.getQuestionType(), di.getAnswerText(false),
                                      di.getNoteText());
                   // A detail counts as answered when its stored answer text is non-empty.
                   boolean shouldAddDetail = null!= rptDet.AnswerText && !rptDet.AnswerText.isEmpty();
                   boolean shouldRemoveDetail;
                   // For a checked-out report, answered or deleted details are written and nothing
                   // is removed. Otherwise answered details are written, unanswered deleted ones
                   // are removed from storage, and unanswered untouched ones are skipped.
                   boolean checkedOut = ReportStatus.CheckedOut(reportHeader.getStatus());
                   if (checkedOut){
                   	// add answered and deleted answers
                   	if (!shouldAddDetail && !di.isAnswerDeleted()){
						shouldAddDetail = false;
					} else {
						shouldAddDetail = true;
					}
					shouldRemoveDetail = false;
				   } else {
                   	// not checked out ...
                   	if (!shouldAddDetail && di.isAnswerDeleted()){
                   		shouldAddDetail = false;
                   		shouldRemoveDetail = true;
					} else {
						shouldRemoveDetail = false;
					}
				   }
				   if (shouldAddDetail) {
					   reportHeader.Details.add(rptDet);
					   if ( repDetStore.dbExists(userDb, rptDet)) {
						   repDetStore.dbUpdate(userDb, rptDet);
					   } else {
	                        rptDet.Id = (int) repDetStore.dbInsert(userDb, rptDet);
					   }
				   } else {
				   	// delete empty answers
					   if (shouldRemoveDetail){
						reportHeader.Details.remove(rptDet);
					    if ( repDetStore.dbExists(userDb, rptDet)) {
							repDetStore.dbDeleteMe(userDb, rptDet);
					    }
					   }
					}
				}
            }
        }
        return retVal;
    }

    /**
     * Milliseconds since the epoch of the creation date, or 0 when there is no header.
     */
    public long getCreationTime(){
        long time = 0;
        if (reportHeader !=null){
            Date d = reportHeader.DateCreated;
            time = d.getTime();
        }
        return time;
    }

    /**
     * Formats the creation date in the device's default time zone, for example "Mon Jan 05, 2015 @
     * 14:03:09"; an empty string when there is no header.
     */
    public String getDateCreated(){
        String retVal="";
        if (reportHeader !=null){
           SimpleDateFormat destFormat = new SimpleDateFormat("EEE MMM dd, yyyy @ HH:mm:ss");
           destFormat.setTimeZone(TimeZone.getDefault());  // use default time zone.
           retVal =  destFormat.format(reportHeader.DateCreated);
        }
        return retVal;
    }
    /**
     * Copies the creation date of the first stored report listed for this assessment id.
     */
    public void updateDate(){
        UserDBHelper db = UserHelper.getCurrentUserDB();
        reportHeader.DateCreated = ReportHeaderMobileDTOStorage.getReportByAsmntId(db, reportHeader.AssessmentId, false).get(0).DateCreated;
    }

	/**
	 * Get the current report header status
	 * @return a long value with the report status, 0 if there is no header
	 */
	public long getStatus() {
		// Returns 0 without a header, which getStatusAsString shows as "New".
		long retVal=0l;
		if (null != reportHeader) {
			retVal = reportHeader.getStatus();
		}
		return retVal;
	}

    public ArrayList<Integer> getCategories() {
        return categories;
    }

    /**
     * An empty string for ids that fillDetails skipped or never saw.
     */
    public String getCategoryName(int catId) {
        String retVal = "";
        if (mCategoryDTOList.containsKey(catId)) {
            retVal = mCategoryDTOList.get(catId).Name;
        }
        return retVal;
    }

	/**
	 * Get a defined children assessment
	 * @param asmntName the assessment name we are looking for
	 * @return the corresponding assessment ID or -1
	 */
	public int getChildAssessmentId(final String asmntName){
		// Exact, case-sensitive name match; the first child with that name wins.
		int retVal=-1;
		for (AssessmentMobileDTO dto : childAssessments){
			if (dto.Name.equals(asmntName)){
				retVal = dto.Id;
				break;
			}
		}
		return retVal;
	}

    /**
     * For the fixed constant id, the in-memory detail is read and an empty answer becomes null.
     * Any other id is treated as a report header GUID: the stored detail is found by question id
     * and converted like in populateExistingReport. The result is null whenever the report, detail
     * or program database is missing.
     */
    public String GetAnswer(String assessmentId, int questionId) {
		final String thisAsmnt = "00000000-0000-0000-0000-000000000000";
		String retVal = null;
		if (thisAsmnt.equals(assessmentId)) {
			DetailItem di = getDetail(questionId);
			if (di != null) {
				if (di.getAnswerText(false)!=null && di.getAnswerText(false).isEmpty()) {
					retVal = null;
				} else {
					retVal = di.getAnswerText(false);
				}
			}
		} else {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				// We can look up the header by ReportHeaderGuid
				ReportHeaderMobileDTO headerDto =
						ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, false);
				if (null != headerDto) {
					ProgramDBHelper progDb = null;
					UserDBHelper db = UserHelper.getCurrentUserDB();
					if (db != null) {
						List<ReportDetailMobileDTO> repDetails =
								ReportDetailMobileDTOStorage.getDetails(db, headerDto.ReportHeaderGuid);
						if (null != repDetails) {
							for (ReportDetailMobileDTO detailsDto : repDetails) {
								if (detailsDto.QuestionId == questionId) {
									// get the answer text!!!
									progDb = UserHelper.getProgramDB(headerDto.ProgramId);
									if (null != progDb) {
										QMDTO qDto = QuestionMobileDTOStorage.getQuestionMobileDTO(
											progDb, questionId, false);
										QuestionType qType = QuestionType.questionTypeOf(qDto.QTID);
										if (qType == QuestionType.choice || qType == QuestionType.dropdownlist) {
											if (detailsDto.AnswerText!=null && detailsDto.AnswerText.isEmpty()){
												retVal = null;
											} else {
												retVal = AnswerMobileDTOStorage.getAnswerText(progDb, questionId, detailsDto.AnswerText);
											}
										} else if (qType == QuestionType.mult) {
											if (detailsDto.AnswerText!=null && detailsDto.AnswerText.isEmpty()){
												retVal = null;
											} else {
												retVal = AnswerMobileDTOStorage.getMultAnswerText(
													progDb, questionId, detailsDto.AnswerText);
											}
										} else {
											if (detailsDto.AnswerText!=null && detailsDto.AnswerText.isEmpty()){
												retVal = null;
											} else {
												retVal = detailsDto.AnswerText;
											}
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		return retVal;
    }


	/**
	 * Same lookup path as GetAnswer, but returns the note without conversion; empty notes become
	 * null.
	 */
	public String GetAnswerNote(String assessmentId, int questionId) {
		final String thisAsmnt = "00000000-0000-0000-0000-000000000000";
		String retVal = null;
		if (thisAsmnt.equals(assessmentId)) {
			DetailItem di = getDetail(questionId);
			if (di != null) {
				if (di.getNoteText().isEmpty()) {
					retVal = null;
				} else {
					retVal = di.getNoteText();
				}
			}
		} else {
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				// We can look up the header by ReportHeaderGuid
				ReportHeaderMobileDTO headerDto =
						ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, false);
				if (null != headerDto) {
					List<ReportDetailMobileDTO> repDetails =
							ReportDetailMobileDTOStorage.getDetails(userDb, headerDto.ReportHeaderGuid);
					if (null != repDetails) {
						for (ReportDetailMobileDTO detailsDto : repDetails) {
							if (detailsDto.QuestionId == questionId) {
								if (detailsDto.Note.isEmpty()) {
									retVal = null;
								} else {
									retVal = detailsDto.Note;
								}
								break;
							}
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Null when the program database is unavailable.
	 */
	public AMDTO GetAnswerMobileDTO(int answerId){
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		AMDTO dto=null;
		if (null != db) {
			dto = AnswerMobileDTOStorage.getAnswer(db, answerId);
		}
		return dto;
	}

    /**
     * For this report's own assessment id, only this report's GUID is returned. Any other id lists
     * the GUIDs of all stored reports for that assessment. The list is empty without a user
     * database.
     */
    public List<String> GetAssessments(int asmntId) {
        List<String> retVal = new ArrayList<>(10);
        UserDBHelper db = UserHelper.getCurrentUserDB();
        if (null != db) {
			if (assessmentId == asmntId){
				// add current header guid to the later guid list.
				retVal.add(reportHeader.ReportHeaderGuid);
			} else {
                // We can look up the header by Assessment ID
                List<ReportHeaderMobileDTO> list = ReportHeaderMobileDTOStorage.getReportByAsmntId(db, asmntId, false);
                if (null != list && list.size() > 0) {
                    for (ReportHeaderMobileDTO dto : list) {
                        retVal.add(dto.ReportHeaderGuid);
                    }
                }
            }
        }
    	return retVal;
    }

  	public QMDTO GetQuestionMobileDTO(int questionId){
          ProgramDBHelper db = UserHelper.getProgramDB(programId);
          QMDTO dto = null;
          if (null != db) {
              dto = QuestionMobileDTOStorage.getQuestionMobileDTO(db, questionId, true);
          }
          return dto;
      }

    public boolean IsRequired(int questionId) {
        boolean retVal = false;
        DetailItem di = getDetail(questionId);
        if (di != null) {
            retVal = di.isAnswerRequired();
        }
        return retVal;
    }

    /**
     * Unlike the visibility setter below, this returns the previous required flag; false also
     * means the question is unknown.
     */
    public boolean IsRequired(int questionId, boolean newValue) {
        boolean retVal = false;  // error, requested a question that we don't have
		DetailItem di = getDetail(questionId);
		if (di != null) {
			// Return previous value
			retVal = di.isAnswerRequired();
			// Set current value
			di.setAnswerRequired(newValue);
		}
        return retVal;
    }

    public boolean IsVisible(int questionId) {
        boolean retVal = false;  // error, requested a question that we don't have
        DetailItem di = getDetail(questionId);
        if (di != null) {
            retVal = di.isVisible();
        }
        return retVal;
    }

    /**
     * Returns true when the question exists and its visibility was set, not the old value.
     */
    public boolean IsVisible(final int questionId, boolean newValue) {
        boolean retVal = false;  // error, requested a question that we don't have
        DetailItem di = getDetail(questionId);
        if (di != null) {
            di.setVisible(newValue);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Text questions give a single element. Every other type is split on ';' alone, so "1;2" gives
     * ["1","2"], while a value joined with '|' stays one element. A null or empty input gives an
     * empty list.
     */
    public List<String> DenormalizeAnswer(final String normalizedAnswer, final int questionId){
		List<String> retVal = new ArrayList<>(10);

		if (normalizedAnswer != null && normalizedAnswer.length() > 0) {
			int progId = programId;
			ProgramDBHelper db = UserHelper.getProgramDB(progId);
			if (null != db) {
				QMDTO dto = QuestionMobileDTOStorage.getQuestionMobileDTO(db, questionId, false);
				QuestionType ansType = QuestionType.questionTypeOf(dto.QTID);
				if (ansType == QuestionType.text) {
					retVal.add(normalizedAnswer); // only one answer for a text question
				} else { // if this is not a text question, then we can have multiple
					// answers separated by ";"
					String[] answers = SEMI_COLON_PATTERN.split(normalizedAnswer);
					if (null != answers) {
						if (answers.length > 0) {
							Collections.addAll(retVal, answers);
						}
					}
				}
			}
		}
    	return retVal;
  	}

    /**
     * For example, ["a","b"] gives "a;b" but ["a;x","b"] gives "a;x|b". A null or empty list gives
     * null.
     */
    public String NormalizeAnswer(final int questionId, final List<String> denormalizedAnswers) {
        String retVal=null;
        // Answers are joined with ';', or with '|' if any answer contains ';'
    	if (denormalizedAnswers !=null && denormalizedAnswers.size() > 0){
    	    boolean semiFound = false;
    	    char ansSep = ';';
    	    for (String item:denormalizedAnswers){
    	        if(item.contains(Character.toString(ansSep))){
    	            semiFound = true;
                }
            }
            if(semiFound){
                ansSep = '|';
            }
    	    final StringBuilder sb = new StringBuilder();
    	    for (String item: denormalizedAnswers){
    			if (sb.toString() !=null && !sb.toString().isEmpty()){
    				sb.append(ansSep);
    			}
    			sb.append(item);
    		}
    	    retVal = sb.toString();
        }
    	return retVal;
    }

  	public void SetAnswer(final String assessmentId, final int questionId, final String value) {
		final String curAsmnt = "00000000-0000-0000-0000-000000000000";
		if (null != value) {
			// Answers for this report only change the in-memory detail and set reportDirty;
			// nothing is written until the report is saved.
			if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
				DetailItem di = getDetail(questionId);
				if (di != null) {
					di.setAnswerText(value);
					reportDirty = true;
				}
			} else { // we are updating a different assessment

				String repHdrGuid = assessmentId;
				UserDBHelper userDb = UserHelper.getCurrentUserDB();
				if (null == userDb) {
					throw new RuntimeException("SetAnswer() should be called for current user ONLY!!!!");
				}
				// We can look up the header by ReportHeaderGuid
				ReportHeaderMobileDTO headerDto =
						ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, true);
				if (null != headerDto) {
					ProgramDBHelper progDb = null;
					ReportDetailMobileDTOStorage repDetStore = new ReportDetailMobileDTOStorage();
					List<ReportDetailMobileDTO> repDetails = ReportDetailMobileDTOStorage.getDetails(userDb, repHdrGuid);
					if (null == repDetails) {
						repDetails = Collections.emptyList();
					}
					for (ReportDetailMobileDTO dto : repDetails) {
						if (dto.QuestionId == questionId) {
							// get the answer text!!!
							progDb = UserHelper.getProgramDB(headerDto.ProgramId);
							if (null != progDb) {
								QMDTO qDto = QuestionMobileDTOStorage.getQuestionMobileDTO(progDb, questionId, false);
								QuestionType qType = QuestionType.questionTypeOf(qDto.QTID);
								if (qType == QuestionType.choice || qType == QuestionType.dropdownlist) {
										// Choice and dropdown answers are stored as answer ids, so
										// the display text is converted back; multi-select uses
										// the multi-id form. Only an existing detail row is
										// updated and none is created.
										dto.AnswerText = AnswerMobileDTOStorage.getAnswerId(progDb, questionId, value);
								} else if (qType == QuestionType.mult) {
										dto.AnswerText = AnswerMobileDTOStorage.getMultAnswerIds(progDb, questionId, value);
								} else {
									dto.AnswerText = value;
								}
								repDetStore.dbUpdate(userDb, dto);
							}
							break;
						}
					}
                }
            }
        }
    }

	/**
	 * Same routing as SetAnswer: this report's notes change in memory, while another report's
	 * existing detail row is updated directly without conversion.
	 */
	public void SetAnswerNote(String assessmentId, int questionId, String value) {
		final String thisAsmnt = "00000000-0000-0000-0000-000000000000";
		if (null != value) {
			if (assessmentId.equals(thisAsmnt) || assessmentId.equals(repHdrGuid)) {
				DetailItem di = getDetail(questionId);
				if (di != null) {
					di.setNoteText(value);
					reportDirty = true;
				}
			} else {
				String repHdrGuid = assessmentId;
				UserDBHelper userDb = UserHelper.getCurrentUserDB();
				if (null == userDb) {
					throw new RuntimeException("SetAnswer() should be called for current user ONLY!!!!");
				}
				// We can look up the header by ReportHeaderGuid
				ReportHeaderMobileDTO headerDto =
						ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, true);
				if (null != headerDto) {
					ReportDetailMobileDTOStorage repDetStore = new ReportDetailMobileDTOStorage();
					List<ReportDetailMobileDTO> repDetails =
							ReportDetailMobileDTOStorage.getDetails(userDb, repHdrGuid);
					if (null == repDetails) {
						repDetails = Collections.emptyList();
					}
					for (ReportDetailMobileDTO dto : repDetails) {
						if (dto.QuestionId == questionId) {
							dto.Note = value;
							repDetStore.dbUpdate(userDb, dto);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Stops method tracing, keeps the message and broadcasts it as com.vellevan.rdmscollect.ERROR with
	 * the text in EXTRA_TEXT from a new thread.
	 */
	public void DisplayMessage(String message){
        // The broadcast thread reads the field when it runs, so a second call made before the
        // thread starts may send the newer message twice.
        Log.d("REPORT_ITEM", "ReportItem.DisplayMessage - message = " + message);
        setTraceProfiling(false,"");
        lastErrorMessage = message;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context ctx = CollectApp.getCollectContext();
                final Intent errMessage = new Intent("com.vellevan.rdmscollect.ERROR");
                errMessage.putExtra(Intent.EXTRA_TEXT, lastErrorMessage);
                ctx.sendBroadcast(errMessage);
            }
        }).start();
    }

    /**
     * Display a simple log message for JCEE
     * @param message - the message to be logged in LogCat
     */
	public void LogJCEEMessage(String message){
		// Writes the message to logcat at verbose level with the tag "JCEE".
		Log.v("JCEE", message);
	}

	public String getRepHdrGuid() {
		return repHdrGuid;
	}

    /**
     * Reads the program database on every call; null when the database or category is missing.
     */
    public String GetCategoryName(int categoryId) {
		String retVal = null;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			CategoryMobileDTO dto =
				CategoryMobileDTOStorage.getCategoryMobileDTOById(db, categoryId);
			if (null != dto)
			{
				retVal = dto.Name;
			}

		}
		return retVal;
    }

    /**
     * Returns -1 when the database or the named category is missing.
     */
    public int GetCategoryId(String categoryName) {
        int retVal = -1;
		ProgramDBHelper db = UserHelper.getProgramDB(programId);
		if (null != db) {
			CategoryMobileDTO dto =
				CategoryMobileDTOStorage.getCategoryMobileDTOByName(db, categoryName);
			if (null != dto)
			{
				retVal = dto.Id;
			}

		}
        return retVal;
    }


    /**
     * For this report, question text (not the name map) is matched exactly, and the loop does not
     * stop, so the last match wins. Any other report's GUID resolves through the name map of that
     * report's assessment. The result is -1 when nothing is found.
     */
    public int GetQuestionId(String assessmentId, String questionName) {
		int retVal = -1;
		String curAsmnt = "00000000-0000-0000-0000-000000000000";
		if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			// lookup array of details for the question
			for (DetailItem di : details) {
				if (di.getQuestionText().equals(questionName)) {
					retVal = di.getQuestionId();
				}
			}
		} else { // we are getting question ID for a different assessment
			// We can look up the header by ReportHeaderGuid
			UserDBHelper userDb = UserHelper.getCurrentUserDB();
			if (null != userDb) {
				ReportHeaderMobileDTO headerDto = ReportHeaderMobileDTOStorage.getReportByGuid(userDb,
                                        assessmentId, false);
				if (null != headerDto) {
					ProgramDBHelper db = UserHelper.getProgramDB(headerDto.ProgramId);
					if (null != db) {
						Map<String, Integer> questNames =
							QuestionNameDTOStorage.getNameMap(db, headerDto.AssessmentId);

						if (null != questNames && questNames.containsKey(questionName)) {
							retVal = questNames.get(questionName);
						}
					}
				}
			}
		}
		return retVal;
    }

    /**
     * Runs the statement only for this report, on the program database, while holding
     * BaseDTOStorage.dbLock; the helper is closed afterwards.
     */
    public void ExecuteSQL(String assessmentId, String sql) {
        final String curAsmnt = "00000000-0000-0000-0000-000000000000";
    	// only execute on current report
        if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			ProgramDBHelper dbHelper =
				UserHelper.getProgramDB(programId);

			if (null != dbHelper) {
				synchronized(BaseDTOStorage.dbLock) {
    				SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
	    			if (null != sqlDb) {
		    			sqlDb.execSQL(sql);
		    		}
			    }
			    dbHelper.close();
			}
        }
    }

    /**
     * Returns null when no row matches or the GUID is another report's. Each row becomes one
     * string of its columns joined by separator and typed by columntypes, which must have an entry
     * for every returned column. For example, columns id and name with types "Integer" and
     * "String" and separator "|" give "3|Foo".
     */
    public String[] QuerySQL(String assessmentId, String table, String[] columns, String[] columntypes, String where, String separator) {
        String[] retVal = null;
        final String curAsmnt = "00000000-0000-0000-0000-000000000000";
        // only execute on current report
        if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			ProgramDBHelper dbHelper =
				UserHelper.getProgramDB(programId);

			if (null != dbHelper) {
			    synchronized(BaseDTOStorage.dbLock) {
    				SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
	    			if (null != sqlDb) {
                        Cursor c = sqlDb.query(table, columns, where, null, null, null, null);
                        if (c.moveToFirst()){
                            int idx=0;
                            retVal = new String[c.getCount()];
                            while (!c.isAfterLast()) {
                                StringBuilder sb = new StringBuilder();
                                for(int i=0; i < c.getColumnCount(); i++)
                                {
                                    if(i > 0)
                                    {
                                        sb.append(separator);
                                    }

                                    if (columntypes[i].equals("Integer")) {
                                        sb.append(Integer.toString(c.getInt(i)));
                                    } else if (columntypes[i].equals("Float")) {
                                        sb.append(Float.toString(c.getFloat(i)));
                                    } else if (columntypes[i].equals("Blob")) {
                                        try {
                                            // Blob columns are decoded as UTF-8 text; any type
                                            // name not listed above is read as a plain string.
                                            sb.append(new String(c.getBlob(i), "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace(); // should never happen UTF-8 is standard ...
                                        }
                                    } else {
                                        sb.append(c.getString(i));
                                    }
                                }
                                retVal[idx++] = sb.toString();
                                c.moveToNext();
                            }
                        }
                        if (c != null){
                            c.close();
                        }
    				}
			        dbHelper.close();
			    }
			}
        }
        return retVal;
    }

    /**
     * Starts tracing into the given file or stops the current trace, and records which state is
     * now in effect.
     */
    public void setTraceProfiling(boolean start, String filename) {
        isJCEETracing = start;
        if (start){
            Debug.startMethodTracing(filename);
        } else {
            Debug.stopMethodTracing();
        }
    }

	public String getParentGuid(){
		return repeatReportGuid;
	}

    /**
     * Flattens the name map into two parallel lists, one of keys and one of values, built in the
     * map's iteration order so index i of each list belongs together. For this report, the cached
     * lookup is used; another report's GUID gives its assessment's map, and an unknown GUID gives
     * an empty one.
     */
    public JNIMap getNameMap(String assessmentId) {
        Map<String, Integer> retVal = new HashMap<>(50);
        final String curAsmnt = "00000000-0000-0000-0000-000000000000";
        if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
            if (questionNameLookup.isEmpty()){
                initializeNameMap();;
            }
            retVal = questionNameLookup;
        } else {
            UserDBHelper db = UserHelper.getCurrentUserDB();
            if (null != db) {
                ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(db, assessmentId, false);
                if (null != dto) {
                    ProgramDBHelper progDb = UserHelper.getProgramDB(dto.ProgramId);
                    if (null != progDb){
                        retVal = QuestionNameDTOStorage.getNameMap(progDb, dto.AssessmentId);
                    }
                }
            }
        }
        Set<Map.Entry<String, Integer>> s = retVal.entrySet();
        ArrayList<String> star = new ArrayList<>(50);
        ArrayList<Integer> intar = new ArrayList<>(50);
        
        Iterator<Map.Entry<String, Integer>> it = s.iterator();
        while(it.hasNext()){
        	Map.Entry<String, Integer> m = it.next();
        	final String key = m.getKey();
        	star.add(key);
        	final Integer value = m.getValue();
        	intar.add(value);
        }
        
        final JNIMap mt = new JNIMap(star, intar);
        
        return mt;
    }

	public void setStatus(long status){
		reportHeader.setStatus(status);
	}

	/**
	 * Always in the order subject, operational area, location type. For another report, the ids
	 * are turned into names and a null subject becomes ""; an unknown report gives an empty list.
	 */
	public ArrayList<String>getHeaderStrings(String assessmentId){
		ArrayList<String> retVal = new ArrayList<>(3);
		final String curAsmnt = "00000000-0000-0000-0000-000000000000";
		//to handle current reports.
		if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			retVal.add(subject.getValue());
			retVal.add(oparea.getValue());
			retVal.add(loctype.getValue());
		} else {
            UserDBHelper userDb = UserHelper.getCurrentUserDB();
            if (null != userDb){
				ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(
					userDb, assessmentId, false);
				ProgramDBHelper progDb = null != dto ? UserHelper.getProgramDB(dto.ProgramId) : null;
				if (null != progDb && null != dto){
					if (dto.Subject != null) {
						retVal.add(dto.Subject);
					} else {
						retVal.add("");
					}
					retVal.add(OpAreaMobileDTOStorage.getOpAreaName(progDb, dto.OpAreaId));
					retVal.add(LocationMobileDTOStorage.getLocationTypeName(progDb, dto.LocationTypeId));
                }
            }
        }
        return retVal;
	}

	/**
	 * For this report, only the in-memory value changes and headerDirty is set. Another report's
	 * header row is updated in the database at once.
	 */
	public void setSubject(String assessmentId, String subjectText){
	    final String curAsmnt = "00000000-0000-0000-0000-000000000000";
        if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			if (null != subject && null != subjectText){
				subject.setValue(subjectText);
				headerDirty = true;
			}
		} else {
		    UserDBHelper userDb = UserHelper.getCurrentUserDB();
            if (null != userDb) {
                ReportHeaderMobileDTO dto =
                    ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, true);
				if (null != dto) {
					dto.Subject = subjectText;
					ReportHeaderMobileDTOStorage dtoStore = new ReportHeaderMobileDTOStorage();
					dtoStore.dbUpdate(userDb, dto);
				}
			}
		}
	}

	public void setSubjectVisible(boolean isSubjectVisible){
		if (null != subject){
			subject.setVisible(isSubjectVisible);
		}
	}

    public boolean isSubjectVisible(){
		boolean retVal = false;
		if (null != subject){
			retVal = subject.isVisible();
		}
		return retVal;
	}

	public void setSubjectRequired(boolean isSubjectRequired){
		if (null != subject){
			subject.setRequired(isSubjectRequired);
		}
	}

	public boolean isSubjectRequired(){
		boolean retVal = false;
		if (null != subject){
			retVal = subject.isRequired();
		}
		return retVal;
	}

	public void setLoctype(String assessmentId, String locTypeText){
		String curAsmnt = "00000000-0000-0000-0000-000000000000";
		if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			if (null != loctype && null != locTypeText){
				loctype.setValue(locTypeText);
				headerDirty = true;
			}
	    } else {
		    UserDBHelper userDb = UserHelper.getCurrentUserDB();
		    if (null != userDb) {
			    ReportHeaderMobileDTO dto =
				    ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, true);
			    ProgramDBHelper progDb = null != dto ? UserHelper.getProgramDB(dto.ProgramId) : null;
			    if (null != progDb && null != dto){
				    // The name is turned into an id before storing; the stored value is whatever
				    // the lookup returns, and sendMe treats -1 as invalid.
				    dto.LocationTypeId = LocationMobileDTOStorage.getLocationTypeId(progDb, locTypeText);
				    ReportHeaderMobileDTOStorage dtoStore = new ReportHeaderMobileDTOStorage();
				    dtoStore.dbUpdate(userDb, dto);
			    }
		    }
    	}
	}

	public void setLocTypeVisible(boolean locTypeVisible){
		if (null!=loctype){
			loctype.setVisible(locTypeVisible);
        }
	}

	public boolean isLocTypeVisible(){
		boolean retVal = false;
		if (null != loctype){
			retVal = loctype.isVisible();
		}
		return retVal;
	}

	public void setLocTypeRequired(boolean isLocTypeRequired){
		if (null!=loctype){
			loctype.setRequired(isLocTypeRequired);
        }
	}

	public boolean isLocTypeRequired(){
		boolean retVal = false;
		if (null != loctype){
			retVal = loctype.isRequired();
		}
		return retVal;
	}

	/**
	 * Same routing as setLoctype, converting the operational area name to its id for other
	 * reports.
	 */
	public void setOpArea(String assessmentId, String opAreaText){
		String curAsmnt = "00000000-0000-0000-0000-000000000000";
		if (assessmentId.equals(curAsmnt) || assessmentId.equals(repHdrGuid)) {
			if (null != oparea && null != opAreaText){
				oparea.setValue(opAreaText);
				headerDirty = true;
			}
		} else {
		    UserDBHelper userDb = UserHelper.getCurrentUserDB();
		    if (null != userDb) {
			    ReportHeaderMobileDTO dto =
				    ReportHeaderMobileDTOStorage.getReportByGuid(userDb, assessmentId, true);
			    ProgramDBHelper progDb = null != dto ? UserHelper.getProgramDB(dto.ProgramId) : null;
			    if (null != progDb && null != dto){
				    dto.OpAreaId = OpAreaMobileDTOStorage.getOpAreaId(progDb, opAreaText);
				    ReportHeaderMobileDTOStorage dtoStore = new ReportHeaderMobileDTOStorage();
				    dtoStore.dbUpdate(userDb, dto);
			    }
		    }
        }
    }

	public void setOpAreaVisible(boolean opAreaVisible){
		if (null != oparea){
			oparea.setVisible(opAreaVisible);
		}
	}

	public boolean isOpAreaVisible(){
		boolean retVal = false;
		if (null != oparea){
			retVal = oparea.isVisible();
		}
		return retVal;
	}

	public void setOpAreaRequired(boolean isOpAreaRequired){
		if (null != oparea){
			oparea.setRequired(isOpAreaRequired);
		}
	}

	public void setCategories(ArrayList<Integer> cat){
		categories = cat;
	}

	public boolean isOpAreaRequired(){
		boolean retVal = false;
		if (null != oparea){
			retVal = oparea.isRequired();
		}
        return retVal;
	}

    /**
     * For choice, dropdown and multi-select questions with a bound expression, the engine lists
     * the allowed answers. An exception then leaves the list empty. Without an expression, the
     * detail's own answer list is used. Without a program database, choice questions get an empty
     * list.
     */
    public ArrayList<CharSequence> getAnswerValues(DetailItem di) {
        ArrayList<CharSequence> retVal = new ArrayList<>(10);
        if (di.getQuestionType() == QuestionType.dropdownlist ||
        	di.getQuestionType() == QuestionType.choice ||
            di.getQuestionType() == QuestionType.mult){
            ProgramDBHelper db = UserHelper.getProgramDB(programId);
            if (null != db) {
                int slotTypeId = 0;
                if (di.getQuestionType() == QuestionType.mult){
                    slotTypeId = 8;
                } else { // single select
                    slotTypeId = 9;
                }
                String branchingRule = SlotBindingMobileDTOStorage.getSlotExpression(db,slotTypeId,di.getQuestionId());
                if (null != branchingRule && ! branchingRule.isEmpty()) {
                    try{
                        String[] ansArray = NativeGetPossibleAnswers(branchingRule);
                        if (isJCEETracing){
                            setTraceProfiling(false,"");
                        }
                        Collections.addAll(retVal, ansArray);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    // get them from answer list if any ...
                    retVal = di.getAnswerValues();
                }
            }
        } else {
            retVal = di.getAnswerValues();
        }
        return retVal;
    }

	/**
	 * The assessment id of this report, of the stored report with that GUID, or -1 when none is
	 * found.
	 */
	public Integer GetAssessmentId(String assessmentUuid){
		String curAsmnt = "00000000-0000-0000-0000-000000000000";
		Integer retVal = -1;
		if (assessmentUuid.equals(curAsmnt) || assessmentUuid.equals(repHdrGuid)){
			retVal = assessmentId;
		} else {
			UserDBHelper db = UserHelper.getCurrentUserDB();
			if (null != db){
				ReportHeaderMobileDTO dto = ReportHeaderMobileDTOStorage.getReportByGuid(
					db, assessmentUuid, false);
				retVal = null != dto ? dto.AssessmentId : -1;
			}
		}
		return retVal;
	}

	/**
	 * The message is written to the header row at once, not held until the next save.
	 */
	public void setSendErrorMessage(final String sendErrorMessage) {
		this.reportHeader.LastSendError = sendErrorMessage;
		UserDBHelper db = UserHelper.getCurrentUserDB();
		if (null != db) {
            ReportHeaderMobileDTOStorage repHdrStore = new ReportHeaderMobileDTOStorage();

            repHdrStore.dbUpdate(db, reportHeader);
		}
	}

	public String getSendErrorMessage() {
		return reportHeader.LastSendError;
	}

    public boolean getReportComplete() {
	    return isComplete;
    }


    /**
     * Allow the listener to know when the report was saved ..
     */
    public interface OnReportSavedListener {
        /**
         * Called on the main thread from SaveReportTask.onPostExecute with saveReport's result.
         */
        void onReportSaved(String result);
    }

    public void dispose(){
	    // Logs out of the native engine, pairing with the login done in handleBranching.
	    LogoutNativeCEEMachine();
	}

    public ArrayList<String> createArrayList(){
		// Returns a new empty list with room for 25 entries.
		ArrayList<String> s = new ArrayList<>(25);
		return s;
	}

    /**
     * These are implemented in the native libraries loaded by the static block below, which runs
     * before any instance is created.
     */
    public native void LoginNativeCEEMachine();
    public native void LogoutNativeCEEMachine();
    public native void runGC();
    public native int atomTableSize();
    public native int totalAllocation();
    public native int allocSinceLastGC();
    public native int numActiveEnvironments();
    public native String[] NativeGetPossibleAnswers(String branchingRule);
    public native void NativeApplyRules(List<QMDTO> details);
    public native void NativeLoadRules(String branchingRules, boolean keepRuleScripts);
    public native void NativeRunSmartCopy(
			int repeatAssessmentId,
            String repeatReportGuid,
            String reportGuid,
            int assessmentId,
            String reportName,
            String rule
    );
    public native String NativevalidateAnswer(String qnValtatnRule);

    static {
        // The shared C++ runtime is loaded first so it is already in the process when the engine
        // library loads and needs it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("ceelib");
    }


	/**
     * Saves a report
     * saving the report is a blocking operation as such we do it asynchronously
     */
    private class SaveReportTask extends AsyncTask<Void, Void, String> {

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Void... arg0) {
            // Runs saveReport on a worker thread against the program database named in the header.
            ProgramDBHelper db = UserHelper.getProgramDB(reportHeader.ProgramId);
            String retVal="";
            if (null != db) {
                retVal = saveReport(db);
            } else {
                Log.v(TAG, "SaveProgramTask(): program db is NULL!!!");
            }
            return retVal;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the save: the autosave record is deleted even when no
            // program database was found, and then the listener, if set, is told.
            Log.v(TAG, "SaveProgramTask onPostExecute(): result=" + result);
            deleteAutoSave();
            if (null != getOnReportSavedListener()) {
                getOnReportSavedListener().onReportSaved(result);
            }
        }
    }

    /**
     * Moves onCancelAssessment off the main thread; it returns nothing to the caller.
     */
    private class CancelReportTask extends AsyncTask<Void, Void, Void> {

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            onCancelAssessment();
            return null;
        }

    }

    /**
     * An inner class, so init reads the enclosing report's programId; the value starts null until
     * set.
     */
    public class LocationType {
        private String displayName;
        private String value=null;
        private boolean visible;
        private boolean required;

        public void init() {
            displayName = getCustomDisplayName(programId,"loctype");
            visible = isCustomVisible(programId,"loctype");
            required = isCustomRequired(programId,"loctype");
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setVisible(boolean newVis) {
            visible = newVis;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean newReq) {
            required = newReq;
        }

        /**
         * Lists every location type name in the program database, in the order the storage call
         * returns them.
         */
        public List<String> Items() {
			List<String> retVal = new ArrayList<>(50);
            ProgramDBHelper db = UserHelper.getProgramDB(programId);
            if (null != db) {
				List<LocationMobileDTO> locations =
					LocationMobileDTOStorage.getLocations(db);

				// Populate, all locationTypeNames
				for (LocationMobileDTO locTypeItem : locations) {
					retVal.add(locTypeItem.Name);
				}
            }
            return retVal;
        }

        public void setValue(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same shape as LocationType, with its display settings read from the "subject" custom entry.
     */
    public class Subject {
        private String displayName;
        private String value=null;
        private boolean visible;
        private boolean required;

        public void init() {
            displayName = getCustomDisplayName(programId,"subject");
            visible = isCustomVisible(programId,"subject");
            required = isCustomRequired(programId,"subject");
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean newVis) {
            visible = newVis;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean newReq) {
            required = newReq;
        }

        public void setValue(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same shape as LocationType, with its display settings read from the "oparea" custom entry.
     */
    public class OpArea {
        private String displayName;
        private String value=null;
        private boolean visible;
        private boolean required;

        public void init() {
            displayName = getCustomDisplayName(programId,"oparea");
            visible = isCustomVisible(programId,"oparea");
            required = isCustomRequired(programId,"oparea");
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean newVis) {
            visible = newVis;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean newReq) {
            required = newReq;
        }

        /**
         * Lists every operational area name in the program database.
         */
        public List<String> Items() {
			List<String> retVal = new ArrayList<>(50);
            ProgramDBHelper db = UserHelper.getProgramDB(programId);
            if (null != db) {
				List<OpAreaMobileDTO> opareas = OpAreaMobileDTOStorage.getOpAreas(db);
				for (OpAreaMobileDTO locTypeItem : opareas) {
					retVal.add(locTypeItem.Name);
				}
            }
            return retVal;
        }

        public void setValue(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

	/**
     * Usual ReportItem constructor parameters.
     * Effectively control new vs parent initilization as well as
     * repeat setup.
     */
    static class ReportItemInitParams {
        /**
         * Immutable bundle passed to the factories; currentReportGuid is used only when newReport
         * is false, to find the stored header.
         */
        final int programId;
        final int sectorId;
        final int assessmentId;
        final int progKey;
        final int repeatAssessmentId;
        final String progKeyValue;
        final String repeatReportGuid;
        final String repeatReportName;
        final String currentReportGuid;
        final boolean newReport;

        public ReportItemInitParams(
            int programId,
            int sectorId,
            int assessmentId,
            int programKey,
            int repeatAssessmentId,
            String progKeyValue,
            String repeatReportGuid,
            String repeatReportName,
			boolean newReport,
			String currentReportGuid){
            this.newReport = newReport;
            this.programId = programId;
            this.sectorId = sectorId;
            this.assessmentId = assessmentId;
            this.progKey = programKey;
            this.repeatAssessmentId = repeatAssessmentId;
            this.progKeyValue = progKeyValue;
            this.repeatReportGuid = repeatReportGuid;
            this.repeatReportName = repeatReportName;
            this.currentReportGuid = currentReportGuid;
        }

        /**
         * @return true if we have the necessary parameter set to do a Smart Copy ...
         */
        public boolean isRepeat(){
            // All three conditions are needed: for example, an id of -1 with a valid GUID and name
            // gives false.
            return repeatAssessmentId >= 0 && null != repeatReportGuid && !repeatReportGuid.isEmpty()
                    && null != repeatReportName && !repeatReportName.isEmpty();
       }
    }
}
