/*
 * Receives content shared from other apps, lets the user pick a project from the buffered
 * favorites and an optional user, and starts uploads through MobileCubesUploadTask. onCreate sorts
 * the incoming intent into one text, one stream or a list of streams held in the three send
 * fields, then loads the last choices from shared preferences so the two spinners can preselect
 * them. Share reads the spinners and text fields, stores the choices back, copies each item into a
 * temp file in the cache directory and asks the API handler for an upload URL. The screen closes
 * only when every upload could be started.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ShareWithActivity extends Activity {

    /**
     * The single shared stream; its derived name is shown in editTextToSend, where the user can
     * edit it before upload.
     */
    private Uri myFileToSend;
    /**
     * Streams from a multiple-image share; no names are shown until Share sends them one by one.
     */
    private ArrayList<Uri> myFilesToSend;
    /**
     * Plain text from a text share; SendText writes it to a temp file before upload.
     */
    private String myTextToSend;

    /**
     * Items last read from the buffer; their labels fill the spinners in the same order, skipping
     * nulls, and GetSelectedID maps the chosen label back to an ID.
     */
    private List<DataObjectInfo> myFavorites = null;
    private List<DataObjectInfo> myUsers = null;
    /**
     * -1 means no earlier choice, so nothing is preselected; both IDs are loaded from and saved to
     * the preferences below.
     */
    long myLastFavoriteID = -1;
    long myLastUserID = -1;
    /**
     * Recent addresses, newest first, offered as completions in the e-mail field; only the first
     * ten are saved.
     */
    private List<String> myLastEMails;

    /**
     * Preferences file holding the last favorite, the last user and the recent e-mail list.
     */
    public static final String SHAREDPREFERENCESNAME = "mcacsharewithsettings";
    private static final String PREFVALUE_PRESELECTEDID = "lastfavoriteid";
    public static final String PREFVALUE_PRESELECTEDUSERID = "lastuserid";
    /**
     * Stored as one string of addresses joined by ';'.
     */
    private static final String PREFVALUE_LASTEMAILS = "lastemails";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_with);

        // bind to button - event
        Button btnRefreshFavorites = (Button) findViewById(R.id.btnRefreshFavorites);
        btnRefreshFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshFavorites();
            }
        });

        Button btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Share();
            }
        });

        // The layout must already be set here, since each set method writes the shared name or
        // text into its views.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Only plain text becomes text to send; images and audio become a single stream, and
            // any other type only shows its details and stores nothing, so Share later reports an
            // error.
            if ("text/plain".equals(type)) {
                setSharedText(intent);
            } else if (type.startsWith("image/")) {
                setSharedFile(intent);
            } else if (type.startsWith("audio/")) {
                setSharedFile(intent);
            } else {
                setSharedUnknown(intent);
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Only image lists are taken; a multiple share of another type stores nothing.
            if (type.startsWith("image/")) {
                setSharedMultipleImages(intent);
            }
        } else {
            // A null type or another action lands here, with nothing stored to send.
            Toast.makeText(this, "Type " + type + " not implemented.", Toast.LENGTH_SHORT).show();
        }

        // Must run before the two refresh calls, which compare each item's ID with the loaded last
        // IDs to preselect it.
        loadLastSelectedIDs();
        // Null only when reading the preferences threw before the list was created.
        if (myLastEMails != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, myLastEMails);
            AutoCompleteTextView textView =
                    (AutoCompleteTextView) findViewById(R.id.editTextEMail);
            textView.setAdapter(adapter);
        }

        RefreshFavoritesControl();
        RefreshUserControl();
    }

    /**
     * At most one of file, files and text is set; Share prefers the file when more are present.
     */
    private void Clear() {
        myFileToSend = null;
        myFilesToSend = null;
        myTextToSend = null;
    }

    /**
     * Shows the text itself in tvFilename; editTextToSend is left alone and later names the
     * uploaded file.
     */
    void setSharedText(Intent intent) {
        Clear();
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            myTextToSend = sharedText;
            TextView textFile = (TextView) findViewById(R.id.tvFilename);
            if (textFile != null) {
                textFile.setText(myTextToSend);
            }
        }

    }

    void setSharedFile(Intent intent) {
        Clear();
        Uri file = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (file != null) {
            myFileToSend = file;
            // The name goes into the editable field because SendFile reads the upload name from
            // there.
            String sFileName = GetFilenameFromUri(myFileToSend);
            EditText text = (EditText) findViewById(R.id.editTextToSend);
            if (text != null) {
                text.setText(sFileName);
            }
        }
    }

    /**
     * Displays the type, path and derived name for an unhandled type but stores nothing, so a
     * later Share finds nothing to send. If naming throws, the exception message is shown in place
     * of the name.
     */
    void setSharedUnknown(Intent intent) {
        EditText text = (EditText) findViewById(R.id.editTextToSend);
        Clear();
        Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            String fileName;
            try {
                fileName = GetFilenameFromUri(fileUri);
            } catch (Exception ex) {
                fileName = ex.getMessage();
            }


            if (text != null) {
                text.setText("Type: " + intent.getType() + "  Path: " + fileUri.getPath() + " FileName: " + fileName);
            }
        } else {
            text.setText("Type: " + intent.getType());
        }
    }

    /**
     * Stores null when the intent carries no stream list; Share then falls through to the text
     * check.
     */
    void setSharedMultipleImages(Intent intent) {
        Clear();
        myFilesToSend = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_with, menu);
        return true;
    }


    /**
     * Clears the remembered favorite before starting the task, so a later RefreshFavoritesControl
     * preselects nothing.
     */
    private void RefreshFavorites() {
        myLastFavoriteID = -1L;
        RefreshFavoritesTask task = new RefreshFavoritesTask(this);
        task.execute();
    }

    /**
     * Rebuilds the favorites spinner from the buffered collection. A null or empty result, or a
     * read error, returns early with myFavorites null or empty and leaves the spinner's earlier
     * entries in place.
     */
    void RefreshFavoritesControl() {
        myFavorites = null;
        DataObjectInfoCollection favorites = null;
        try {
            favorites = MobileCubesClientApiHandler.GetFavoritesFromBuffer(this);
            if (favorites == null) {
                Log.d("Sol-IT", "Favorites is null");
                return;
            }
            myFavorites = favorites.getItems();

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (myFavorites == null || myFavorites.size() == 0) {
            Log.d("Sol-IT", "Favorite-Items = null or length = 0");
            return;
        }

        Spinner spinner = (Spinner) findViewById(R.id.spinnerFavorites);
        if (spinner != null) {

            List<String> labelList = new ArrayList<String>();
            int iSelectedIndex = -1;
            for (DataObjectInfo info : myFavorites) {
                if (info != null) {
                    // The index is taken from labelList, not myFavorites, so skipped nulls don't
                    // shift it: with items [A, null, B] and B's ID remembered, B gets index 1.
                    if (myLastFavoriteID == info.getID()) {
                        iSelectedIndex = labelList.size();
                    }
                    labelList.add(info.getLabel());
                }
            }

            ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labelList);
            spinner.setAdapter(dataAdapter);
            if (iSelectedIndex >= 0) {
                spinner.setSelection(iSelectedIndex);
            }
        }

    }


    /**
     * Works like RefreshFavoritesControl for the users spinner, plus a blank last entry that
     * stands for no user.
     */
    void RefreshUserControl() {
        myUsers = null;
        DataObjectInfoCollection cubeUsers = null;
        try {
            cubeUsers = MobileCubesClientApiHandler.GetCubeUsersFromBuffer(this);
            if (cubeUsers == null) {
                Log.d("Sol-IT", "CubeUser-Collection is null");
                return;
            }
            myUsers = cubeUsers.getItems();

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (myUsers == null || myUsers.size() == 0) {
            Log.d("Sol-IT", "Favorite-Items = null or length = 0");
            return;
        }

        Spinner spinner = (Spinner) findViewById(R.id.spinnerUsers);
        if (spinner != null) {

            List<String> labelList = new ArrayList<String>();
            int iSelectedIndex = -1;
            for (DataObjectInfo info : myUsers) {
                if (info != null) {
                    if (myLastUserID == info.getID()) {
                        iSelectedIndex = labelList.size();
                    }
                    labelList.add(info.getLabel());
                }
            }

            // Added after the loop, so it is never preselected by ID and always sits at the last
            // position.
            labelList.add("");

            ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labelList);
            spinner.setAdapter(dataAdapter);
            if (iSelectedIndex >= 0) {
                spinner.setSelection(iSelectedIndex);
            } else { // not found -> the last is <nothing>!
                // The count is at least 1 here because of the blank entry, so the blank is chosen
                // when the remembered user is missing or -1.
                if (spinner.getCount() > 0) {
                    spinner.setSelection(spinner.getCount() - 1);
                }
            }
        }

    }

    /**
     * Both IDs are reset first so a failing read leaves -1, meaning no preselection.
     */
    private void loadLastSelectedIDs() {
        myLastFavoriteID = -1L;
        myLastUserID = -1L;
        try {
            SharedPreferences prefs =
                    getSharedPreferences(SHAREDPREFERENCESNAME, Context.MODE_PRIVATE);
            myLastFavoriteID = prefs.getLong(PREFVALUE_PRESELECTEDID, -1);
            myLastUserID = prefs.getLong(PREFVALUE_PRESELECTEDUSERID, -1);

            myLastEMails = new ArrayList<String>();
            String emails = prefs.getString(PREFVALUE_LASTEMAILS, "");
            if (emails != null) {
                // Splitting on ';' undoes the join done in saveLastSelectedIDs.
                String[] split = emails.split(";");
                for (int i = 0; i < split.length; i++) {
                    myLastEMails.add(split[i]);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the current IDs and up to ten recent addresses; commit writes synchronously, before
     * Share starts any upload.
     */
    private void saveLastSelectedIDs() {
        try {
            SharedPreferences prefs =
                    getSharedPreferences(SHAREDPREFERENCESNAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(PREFVALUE_PRESELECTEDID, myLastFavoriteID);
                edit.putLong(PREFVALUE_PRESELECTEDUSERID, myLastUserID);
                if (myLastEMails != null) {
                    edit.putString(PREFVALUE_LASTEMAILS, Join(myLastEMails, ";", 10));
                }
                edit.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins at most maxcount items, counting after each append: Join([a, b, c], ";", 2) gives
     * "a;b". A maxcount of 0 or less still keeps the first item, and an empty list gives an empty
     * string.
     */
    public static String Join(List<String> elements, String separator, int maxcount) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String item : elements) {
            if (sb.length() > 0) {
                sb.append(separator);
            }

            sb.append(item);
            count++;
            if (count >= maxcount) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Looks up the media DATA column for the uri, calling loadInBackground directly so the query
     * runs on the calling thread. Only the first row is read, the cursor is closed in finally, and
     * a null cursor gives an empty string.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        CursorLoader cursorLoader = new CursorLoader(
                this,
                contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            try {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Derives a display name: the last part of the media path, else the uri's last path segment,
     * else its whole path. Anything thrown by the lookup is printed and the fallback is used.
     */
    private String GetFilenameFromUri(Uri uri) {
        String sPathOfFile = "";
        try {
            sPathOfFile = getPathFromUri(uri);
            if (sPathOfFile != null && sPathOfFile.length() > 0) {
                // i > 0 keeps paths whose only slash is the first character, and the bound check
                // keeps paths ending in '/': "/storage/DCIM/a.jpg" gives "a.jpg".
                int i = sPathOfFile.lastIndexOf("/");
                if (i > 0 && i+1 < sPathOfFile.length()) {
                    sPathOfFile = sPathOfFile.substring(i+1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Names shorter than three characters, or an empty result from a failed lookup, fall back
        // to the uri: a uri whose path ends in the segment "42" gives "42".
        if (sPathOfFile == null || sPathOfFile.length() < 3) {
            List<String> parts = uri.getPathSegments();
            if (parts.size() > 0) {
                sPathOfFile = parts.get(parts.size() - 1);
            } else {
                sPathOfFile = uri.getPath();
            }
        }

       return  sPathOfFile;
    }

    private long GetSelectedParentID() {
        return GetSelectedID(findViewById(R.id.spinnerFavorites), myFavorites);
    }

    private long GetSelectedUserID() {
        return GetSelectedID(findViewById(R.id.spinnerUsers), myUsers);
    }

    /**
     * Maps the spinner's selected label back to an item ID, returning -1 when the list is empty,
     * the view is missing, nothing is selected or no label matches.
     */
    public static long GetSelectedID(View view, List<DataObjectInfo> list) {

        if (list == null || list.size() <= 0) {
            return -1;
        }
        Spinner spinner = (Spinner) view;
        if(spinner == null){
            return -1;
        }

        Object objSelected = spinner.getSelectedItem();
        if(objSelected == null){
            return -1;
        }

        String sSelected = objSelected.toString();
        for(DataObjectInfo doi : list) {
            if(doi.getLabel() == sSelected){
                return doi.getID();
            }
        }

       return -1;
    }

    private void Share() {

        // IDs of zero or below, including the -1 for no match, stop the share; the user ID may
        // stay -1.
        long selectedParentID = GetSelectedParentID();
        if (selectedParentID <= 0) {
            Toast.makeText(this, "Bitte zuerst ein Projekt auswählen!", Toast.LENGTH_SHORT).show();
            return;
        }

        long userID = GetSelectedUserID();

        String sSubject = null;
        EditText editSubject = (EditText) findViewById(R.id.editTextSubject);
        if (editSubject != null) {
            sSubject = editSubject.getText().toString();
        }
        String sEMail = null;
        EditText editEmail = (EditText) findViewById(R.id.editTextEMail);
        if (editEmail != null) {
            sEMail = editEmail.getText().toString();
            // The address is added and later saved even if the upload then fails.
            AddToLastEMails(sEMail);
        }

        // Stored before sending so the choices are remembered even when an upload cannot start.
        myLastUserID = userID;
        myLastFavoriteID = selectedParentID;
        saveLastSelectedIDs();

        if (myFileToSend != null) {
            if (!SendFile(myFileToSend, sSubject, sEMail, selectedParentID, userID)) {
                return;
            }
        } else if (myFilesToSend != null) {
            // SendFile takes the name from editTextToSend, so each file's own name is put there first.
            EditText editTextToSend = (EditText) findViewById(R.id.editTextToSend);
            // Stops at the first file that can't start; uploads already started keep running and
            // the screen stays open.
            for (Uri uri : myFilesToSend) {
                editTextToSend.setText(GetFilenameFromUri(uri));
                if (!SendFile(uri, sSubject, sEMail, selectedParentID, userID)) {
                    return;
                }
            }
        } else if (myTextToSend != null) {
            if (!SendText(myTextToSend, selectedParentID, userID)) {
                return;
            }
        } else {
            Toast.makeText(this, "Error - Nothing to send!", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("Sol-IT", "AsyncTask MobilCubesUploadTask startet.");
        Toast.makeText(this, "Upload gestartet!", Toast.LENGTH_SHORT).show();
        // Reached only when every upload was started; the screen closes while the upload tasks
        // run.
        finish();
    }

    /**
     * Moves an existing address to the front or inserts a new one there: with [x, y], adding "y"
     * gives [y, x] and adding " z " gives [z, y, x]. Null or blank input is ignored.
     */
    private void AddToLastEMails(String sMail) {
        if (sMail == null) {
            return;
        }

        String eMail = sMail.trim();
        if (eMail.length() <= 0) {
            return;
        }

        boolean bFound = false;
        for (int i = 0; i < myLastEMails.size(); i++) {
            if (eMail.equals(myLastEMails.get(i))) {
                bFound = true;
                if (i > 0) {
                    myLastEMails.remove(i);
                    myLastEMails.add(0, eMail);
                }
                break;
            }
        }
        if (!bFound) {
            myLastEMails.add(0, eMail);
        }
    }

    /**
     * Uploads the text as a UTF-8 file named as editTextToSend says, or "text.txt" when it is empty.
     * Returns false when the upload cannot start.
     */
    private boolean SendText(String textToSend, long parentID, long userID) {
        String sDestinationFilename = ((EditText) findViewById(R.id.editTextToSend)).getText().toString();
        if (sDestinationFilename.length() == 0) {
            sDestinationFilename = "text.txt";
        }

        String sTargetFullFile;
        String sServerUploadUrl;
        try {
            // createTempFile adds a unique part between prefix and suffix, so several shares don't
            // overwrite each other's files.
            File file = File.createTempFile("ralravex", ".tmp", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(textToSend.getBytes("UTF-8"));
            }
            sTargetFullFile = file.getAbsolutePath();
            // The server-side name is the one from the field or "text.txt", not the temp file's
            // name.
            sServerUploadUrl = MobileCubesClientApiHandler.GetUploadUrl(this, sDestinationFilename, parentID, userID);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Upload failed. Check settings!", Toast.LENGTH_SHORT).show();
            return false;
        }

        Log.d("Sol-IT", "Upload: Url = "+sServerUploadUrl);
        // Unlike SendFile, no subject or address is set on the task, and a content type goes in as
        // the fourth argument.
        new MobileCubesUploadTask().execute(sServerUploadUrl, sTargetFullFile, sDestinationFilename, "text/plain");
        return true;
    }

    /**
     * The destination name comes from editTextToSend when present, otherwise from the uri. The
     * upload gets the server URL, the temp file path and that name, in this order. Returns false
     * when the upload cannot start.
     */
    private boolean SendFile(Uri uri, String sSubject, String sEMail, long parentID, long userID) {

        EditText editTextToSend = (EditText) findViewById(R.id.editTextToSend);

        String sDestinationFilename;
        // Reading the field lets an edited name win over the one derived from the uri.
        if (editTextToSend != null) {
            sDestinationFilename = editTextToSend.getText().toString();
        } else {
            sDestinationFilename = GetFilenameFromUri(uri);
        }

        // copy the shared content into a temporary file in the cache directory
        final ContentResolver resolver = getContentResolver();
        String sTargetFullFile = "";
        try {
            // Any failure here, including a stream that can't be opened, is caught below and
            // returns false.
            InputStream in = resolver.openInputStream(uri);

            File file = File.createTempFile("ralravex", ".tmp", getCacheDir());
            OutputStream out = new FileOutputStream(file);

            int size = 0;
            byte[] buffer = new byte[1024];

            // read gives -1 at the end of the stream, which ends the loop.
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            out.close();
            in.close();
            sTargetFullFile = file.getAbsolutePath();
        } catch (Exception ex) {
            // The error message replaces the name in the field, so the user sees why the share
            // stopped.
            if (editTextToSend != null) {
                editTextToSend.setText("ContentResolver war nix: " + ex.getMessage());
            }
            ex.printStackTrace();
            return false;
        }

        File tempFile = new File(sTargetFullFile);
        if (editTextToSend != null) {
            // Puts the destination name back in the field once the copy has succeeded.
            editTextToSend.setText(sDestinationFilename);
        }
        if (!tempFile.exists()) {
            Log.d("Sol-IT", "Unexpected: tempFile not found - " + sTargetFullFile);
            Toast.makeText(this, "Unexpected: tempFile not found: " + sTargetFullFile, Toast.LENGTH_LONG).show();
            return false;
        }


        String sServerUploadUrl = "";
        try {
            // The URL is built from the destination name and the chosen IDs; only
            // UnsupportedEncodingException is caught here.
            sServerUploadUrl = MobileCubesClientApiHandler.GetUploadUrl(this, sDestinationFilename, parentID, userID);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, "Upload failed. Check settings!", Toast.LENGTH_SHORT).show();
            return false;
        }

        Log.d("Sol-IT", "Upload: Url = "+sServerUploadUrl);

        MobileCubesUploadTask mobileCubesUploadTask = new MobileCubesUploadTask();
        // Subject and address are set on the task itself rather than passed in the execute
        // arguments.
        mobileCubesUploadTask.setEMailAddress(sEMail);
        mobileCubesUploadTask.setSubject(sSubject);
        mobileCubesUploadTask.execute(sServerUploadUrl, sTargetFullFile, sDestinationFilename);
        return true;
    }

}
