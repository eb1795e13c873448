/*
 * Holds one report header and its ReportDetailDTO rows for XML, plus helpers over three fields.
 * setStatus packs a long into eight big-endian bytes stored as Base64 text in Status, and
 * getStatus reverses it, so Status should only be written through setStatus. isLocationValid tests
 * the coordinates against a sentinel, and getImages turns ImageFiles into File objects.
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

/**
 * Data Transfer Object for ReportHeader
 */

@Root(name = "ReportHeaderDTO")
public class ReportHeaderDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public int DeviceId;

    @Element
    public String DeviceGuid;

    @Element
    public int SectorId;

    @Element(required = false)
    public String GPSMGRS;

    @Element(required = false)
    public String Subject;

    @Element
    public int AssessmentId;

    /**
     * Both coordinates start at this sentinel, and since their elements are optional, XML without
     * them leaves -9999.0 in place. Being unannotated, the sentinel itself is never written to
     * XML.
     */
    private final Double LOC_UNKNOWN = -9999.0;

    @Element(required = false)
    public double GPSLat = LOC_UNKNOWN;

    @Element(required = false)
    public double GPSLon = LOC_UNKNOWN;

    @Element(required = false)
    public int OpAreaId;

    @Element(required = false)
    public int LocationTypeId;

    /**
     * These four dates start at construction time and keep it when their optional elements are
     * missing from XML.
     */
    @Element(required = false)
    public Date DateAssessed = new Date();

    @Element(required = false)
    public Date DateCreated = new Date();

    @Element(required = false)
    public Date DateUpdated = new Date();

    @Element(required = false)
    public Date DatePosted = new Date();

    @Element(required = false)
    public boolean isActive;

    @Element(required = false)
    public boolean isDeleted;

    @Element(required = false)
    public String ImageFiles;

    @Element
    public String Status;

    @Element
    public String ReportHeaderGuid;

    @Element(required = false)
    public String LastSendError;

    /**
     * ArrayLists of ReportDetails
     */
    @ElementList(required = false)
    public List<ReportDetailDTO> Details = new ArrayList<ReportDetailDTO>();

    @Element(name = "ProgramID")
    public int ProgramId;

    /**
     * Converts the long 'status' value to an 8 byte array stored as a Base64 string, and back.
     */
    public void setStatus(long sent) {
        try {

            // Most significant byte first: for 0x0102030405060708, bytes[0] is 0x01 and bytes[7]
            // is 0x08. The cast keeps only the low eight bits of each shifted value.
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
            // A failure while encoding is only printed, and Status keeps its previous value.
            ex.printStackTrace();
        }
    }

    public long getStatus() {
        // -1 is returned for a null Status or a failed decode. setStatus(-1) stores eight 0xFF
        // bytes that also read back as -1, so the cases cannot be told apart.
        long retVal = -1;
        try {
            if (Status != null) {
                byte[] sent = Base64.decode(Status);
                // The 0xFF mask is needed because Java bytes are signed: 0x80 cast to long becomes
                // 0xFFFFFFFFFFFFFF80 and would spill into higher bits. Each masked byte fills its
                // own eight bits, so adding works like OR.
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
            // If fewer than eight bytes were decoded, the index error lands here and the partly
            // built sum is returned.
            ex.printStackTrace();
        }
        return retVal;
    }

    public boolean isLocationValid() {
        // A match with the sentinel in either coordinate makes the location invalid; any other
        // value, including 0, passes.
        if ((GPSLat == LOC_UNKNOWN) || (GPSLon == LOC_UNKNOWN))
            return false;

        return true;
    }

    public List<File> getImages() {
        List<File> retVal = new ArrayList<File>();
        // With ImageFiles null, the empty list created above is returned.
        if (ImageFiles != null) {
            // this is a collection of filenames (separated by ';')
            String[] imgFiles = ImageFiles.split(";");
            if (imgFiles == null)
                retVal = null;
            else {
                // "a.jpg;b.jpg" gives two files. split drops trailing empty pieces, so "a.jpg;"
                // gives one, but an empty string or a leading ';' yields a File with an empty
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
