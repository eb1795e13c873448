/*
 * Holds a report header with its ReportDetailMobileDTO rows for XML. It has the same Status,
 * location and image helpers as ReportHeaderDTO. It adds AssessmentName, ProgramName, isComplete
 * and isPendingAssessment, drops isActive and isDeleted, and leaves DateUpdated null until set.
 */
package com.vellevan.rdmscollect.objects;

import com.vellevan.rdmscollect.utils.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReportHeaderMobileDTO")
public class ReportHeaderMobileDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public String DeviceGuid;

    @Element
    public int DeviceId;

    @Element
    public int SectorId;

    @Element(required = false)
    public String GPSMGRS;

    @Element(required = false)
    public String Subject;

    @Element
    public int AssessmentId;

    /**
     * 0 - 9999.0 evaluates to -9999.0, the same sentinel used for both coordinates. Being
     * unannotated, it never appears in the XML.
     */
    private final Double LOC_UNKNOWN = 0 - 9999.0;

    @Element(required = false)
    public double GPSLat = LOC_UNKNOWN;

    @Element(required = false)
    public double GPSLon = LOC_UNKNOWN;

    @Element(required = false)
    public String AssessmentName;

    @Element(required = false)
    public String ProgramName;

    @Element(required = false)
    public int OpAreaId;

    @Element(required = false)
    public int LocationTypeId;

    /**
     * DateAssessed, DateCreated and DatePosted start at construction time. DateUpdated has no
     * default and stays null when its element is absent.
     */
    @Element(required = false)
    public Date DateAssessed = new Date();

    @Element(required = false)
    public Date DateCreated = new Date();

    @Element(required = false)
    public Date DateUpdated;

    @Element(required = false)
    public Date DatePosted = new Date();

    @Element(required = false)
    public boolean isComplete;

    @Element(required = false)
    public String ImageFiles;

    @Element
    public String Status;

    @Element
    public String ReportHeaderGuid;

    @Element(required = false)
    public String LastSendError;

    @Element(required = false)
    public boolean isPendingAssessment;

    /**
     * ArrayLists of ReportDetails
     */
    @ElementList(required = false)
    public List<ReportDetailMobileDTO> Details = new ArrayList<ReportDetailMobileDTO>();

    @Element(name = "ProgramID")
    public int ProgramId;

    public void setStatus(long sent) {
        try {

            // Big-endian packing: for sent = 500 (0x1F4), only bytes[6] = 0x01 and bytes[7] = 0xF4
            // are non-zero.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (sent >>> 56);
            bytes[1] = (byte) (sent >>> 48);
            bytes[2] = (byte) (sent >>> 40);
            bytes[3] = (byte) (sent >>> 32);
            bytes[4] = (byte) (sent >>> 24);
            bytes[5] = (byte) (sent >>> 16);
            bytes[6] = (byte) (sent >>> 8);
            bytes[7] = (byte) (sent & 0xFF);
            Status = Base64.encodeBytes(bytes);

        } catch (Exception ex) {
            // Encoding failures are only printed, and Status keeps what it held before.
            ex.printStackTrace();
        }
    }

    public long getStatus() {
        // Stays -1 for a null Status or a failed decode, the same value setStatus(-1) round-trips
        // to.
        long retVal = -1;
        try {
            if (Status != null) {
                byte[] sent = Base64.decode(Status);
                // Each byte is masked to 0..255 before shifting; unmasked, 0xF4 would widen to a
                // negative long and corrupt the higher bytes. For 500, 0x01 << 8 plus 0xF4 gives
                // 256 + 244 = 500.
                retVal = ((long) sent[0] & 0xFF) << 56;
                retVal += ((long) sent[1] & 0xFF) << 48;
                retVal += ((long) sent[2] & 0xFF) << 40;
                retVal += ((long) sent[3] & 0xFF) << 32;
                retVal += ((long) sent[4] & 0xFF) << 24;
                retVal += ((long) sent[5] & 0xFF) << 16;
                retVal += ((long) sent[6] & 0xFF) << 8;
                retVal += ((long) sent[7] & 0xFF);
            }
        } catch (Exception ex) {
            // A decoded array shorter than eight bytes throws after the earlier bytes were added,
            // so that partial sum is returned.
            ex.printStackTrace();
        }
        return retVal;
    }

    public boolean isLocationValid() {
        // Only an exact sentinel value in either coordinate counts as invalid.
        if ((GPSLat == LOC_UNKNOWN) || (GPSLon == LOC_UNKNOWN))
            return false;

        return true;
    }

    public List<File> getImages() {
        List<File> retVal = new ArrayList<File>();
        // A null ImageFiles gives an empty list, not null.
        if (ImageFiles != null) {
            // this is a collection of filenames (separated by ';')
            String[] imgFiles = ImageFiles.split(";");
            if (imgFiles == null)
                retVal = null;
            else {
                // Makes one File per piece, with paths used as given. Trailing empty pieces are
                // dropped by split, but an empty ImageFiles still yields one File with an empty
                // path.
                for (String curFile : imgFiles) {
                    File f = new File(curFile);
                    retVal.add(f);
                }
            }
        }
        return retVal;
    }
}
