/*
 * Keeps one user's database helpers: a user database for settings, and a map of per-program
 * databases. Map keys are the user name, the separator and the program id. The constructor opens
 * the user database and loads the current program, data source, service address and password. Each
 * setter updates its field, then writes an encrypted key and value into the user database.
 * openProgram changes the current program and records the choice, and the other lookups use the
 * same map and key. releaseUser cleans up every helper and nulls the fields, so it has to be the
 * last call.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseUser {
    private UserDBHelper userDB;
    /**
     * Keyed by userName + SEPARATOR + program id; with name "x" and program 7 the key is
     * "db--x--db--7"? No: userName is already "db--x", so the key is "db--x--7".
     */
    private Map<String,ProgramDBHelper> progsDB;
    private String userName;
    /**
     * The program id as a string; it is "-1" when nothing was stored, and the lookups build their
     * map keys from it.
     */
    private String currentProg;
    private String currentDataSource;
    private String currentServiceAddress;
    private String currentPassword;

    public static final String SEPARATOR = "--";

    protected static final int DATABASE_VERSION = 4;
    protected static final String CURRENT_PROG = 	"CurrentProg";
    protected static final String CURRENT_SVCADD = 	"CurrentSvcAddress";
    protected static final String CURRENT_DATASOURCE = "CurrentDS";
    protected static final String CURRENT_UP = "currentUP";

    protected static final String MASTER_KEY = "PLACEHOLDER_MASTER_KEY";

    /**
     * Returns true only when the program is already registered in the map and its database holds
     * at least one assessment. It also makes that program the current one, through openProgram.
     */
    public boolean hasProgramDownloaded(int progId) {
        boolean retVal = false;

        String strProgId = Integer.toString(progId);
        String progDBName = userName + SEPARATOR + strProgId;

        if (progsDB.containsKey(progDBName))
        {
            Context ctx = CollectApp.getCollectContext();
            ProgramDBHelper pDB = openProgram(ctx, progId);
            if (pDB!=null)
            {
                // An empty assessment list means the program database exists but has no data yet,
                // so it counts as not downloaded.
                if (!AssessmentMobileDTOStorage.getAssessments(pDB).isEmpty())
                    retVal = true;
                else
                    retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Returns the helper for progId, or null if none is registered and none was created. For
     * example, progId 0 or -1 creates nothing and leaves the current program unchanged. Asking
     * again for the current program skips the close and create step, but it still records the
     * program again.
     */
    public ProgramDBHelper openProgram(Context ctx, int progId) {
        String strProgId = Integer.toString(progId);

        String progDBName = userName + SEPARATOR + strProgId;

        // Only a positive id that differs from the current program triggers the switch, so "-1"
        // never closes or creates anything.
        if(progId > 0 && !strProgId.equals(currentProg))
        {

            // Close the currently open program before switching to another one.
            if(!"".equals(currentProg)) {
                String currentProgName = userName + SEPARATOR + currentProg;
                // The previous program's helper is closed but stays in the map, so it can be
                // reused later.
                if(progsDB.containsKey(currentProgName)) {
                    progsDB.get(currentProgName).close();
                }
            }

            if (!progsDB.containsKey(progDBName)) {
                progsDB.put(progDBName, new ProgramDBHelper(ctx, progDBName, DATABASE_VERSION));
            }
        }

        ProgramDBHelper retVal = progsDB.get(progDBName);

        // A program is recorded as current only once a helper for it exists.
        if(retVal != null)
            setUserCurrentProgram(progId);

        return retVal;
    }

    /**
     * Stores the id under an encrypted key. If encryption throws, it stores the plain id under the
     * plain CURRENT_PROG key instead.
     */
    public void setUserCurrentProgram(int progId) {
        String strProgId = Integer.toString(progId);
        currentProg = strProgId;

        try
        {
            String encodedProgId = EncryptionHelper.encrypt(MASTER_KEY, strProgId);
            String encodedKey = EncryptionHelper.encrypt(MASTER_KEY, CURRENT_PROG);

            userDB.setUserDataValue(encodedKey, encodedProgId);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            userDB.setUserDataValue(CURRENT_PROG, strProgId);
        }
    }

    public void addProgram(Context ctx, int programId)
    {
        String strProgId = Integer.toString(programId);

        String progDBName = userName + SEPARATOR + strProgId;
        if (!progsDB.containsKey(progDBName))
            progsDB.put(progDBName, new ProgramDBHelper(ctx, progDBName, DATABASE_VERSION));
    }

    /**
     * Removes only the map entry; a later addProgram or openProgram builds a new helper under the
     * same key.
     */
    public void deleteProgram(Context ctx, int programId)
    {
        String strProgId = Integer.toString(programId);

        String progDBName = userName + SEPARATOR + strProgId;
        if (progsDB.containsKey(progDBName))
            progsDB.remove(progDBName);
    }

    public UserDBHelper openUser()
    {
        return userDB;
    }

    /**
     * Returns null when the current program ("-1", for example) has no registered helper.
     */
    public ProgramDBHelper openUserCurrentProgram()
    {
        String dbName = userName + SEPARATOR + currentProg;
        return progsDB.get(dbName);
    }

    public DatabaseUser(Context ctx, String name, boolean fromFile)
    {
        // The "db" prefix makes every user database name start with "db--"; the program keys build
        // on this same string.
        userName = "db" + SEPARATOR + name;
        userDB = new UserDBHelper(ctx, userName, DATABASE_VERSION);
        progsDB = new HashMap<String,ProgramDBHelper>();

        // Reads the value stored under the plain CURRENT_PROG key; an empty result means that no
        // program has been selected.
        currentProg = userDB.getUserDataValue(CURRENT_PROG);
        if ("".equals(currentProg))
            currentProg = "-1";

        // Integer.parseInt throws NumberFormatException if the stored value is not numeric.
        if(!fromFile)
            ProgramHelper.setCurrentProgram(Integer.parseInt(currentProg));

        currentDataSource = userDB.getUserDataValue(CURRENT_DATASOURCE);
        currentServiceAddress = userDB.getUserDataValue(CURRENT_SVCADD);
        currentPassword = userDB.getUserDataValue(CURRENT_UP);
    }

    public String currentProgram()
    {
        return currentProg;
    }

    public String currentServiceAddress()
    {
        return currentServiceAddress;
    }

    public void setCurrentServiceAddress(String svcAdd)
    {
        currentServiceAddress = svcAdd;

        try
        {
            String encodedsvcAdd = EncryptionHelper.encrypt(MASTER_KEY,svcAdd);
            String encodedKey = EncryptionHelper.encrypt(MASTER_KEY, CURRENT_SVCADD);

            userDB.setUserDataValue(encodedKey, encodedsvcAdd);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            userDB.setUserDataValue(CURRENT_SVCADD, svcAdd);
        }
    }

    public String currentDataSource()
    {
        return currentDataSource;
    }

    public void setCurrentDataSource(String dataSrc)
    {
        currentDataSource = dataSrc;

        try
        {
            String encodedDataSrc = EncryptionHelper.encrypt(MASTER_KEY,dataSrc);
            String encodedKey = EncryptionHelper.encrypt(MASTER_KEY,CURRENT_DATASOURCE);

            userDB.setUserDataValue(encodedKey, encodedDataSrc);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            userDB.setUserDataValue(CURRENT_DATASOURCE, dataSrc);
        }
    }

    /**
     * Unlike the other setters, this one writes nothing when encryption fails; only the in-memory
     * field is updated.
     */
    public void setCurrentPassword(String password)
    {
        currentPassword = password;
        try
        {
            String encodedPassword = EncryptionHelper.encrypt(MASTER_KEY,password);
            String encodedKey = EncryptionHelper.encrypt(MASTER_KEY,CURRENT_UP);

            userDB.setUserDataValue(encodedKey, encodedPassword);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public String currentPassword()
    {
        return currentPassword;
    }

    /**
     * Cleans up every program helper and then the user helper. Afterwards progsDB and userDB are
     * null, so any method that uses them throws NullPointerException.
     */
    public void releaseUser()
    {
        if (progsDB != null)
        {
            Iterator progIter = progsDB.entrySet().iterator();
            while (progIter.hasNext())
            {
                Map.Entry pairs = (Map.Entry)progIter.next();
                ProgramDBHelper prog = (ProgramDBHelper)pairs.getValue();
                prog.cleanup();
                // Removing through the iterator empties the map while it is being walked, without
                // a ConcurrentModificationException.
                progIter.remove();
            }
            progsDB = null;
        }

        if (userDB!=null)
        {
            userDB.cleanup();
            userDB = null;
        }
    }

    /**
     * Cleans up the current program's helper but keeps its map entry, so openUserCurrentProgram
     * still returns that same object.
     */
    public void releaseCurrentProgram()
    {
        if (progsDB != null)
        {
            ProgramDBHelper prog = progsDB.get(userName + SEPARATOR + currentProg);
            if (prog!=null)
            {
                prog.cleanup();
            }
        }
    }
}
