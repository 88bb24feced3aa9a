/*
 * Persists one CompanyInformation record to a file named SharedInfo in a CAMP folder under the
 * public Documents directory. writeSharedInfo serializes five fields as a single JSON array line,
 * and readSharedInfo parses that line back by position, so both must keep the same index order.
 * Both go through getSharedInfoFile, but only writes may create the folder; existence checks and
 * reads never do. Failures are printed or swallowed, which leaves the file unwritten or the result
 * null.
 */
package com.syriza.cmp.library;

import android.os.Environment;
import android.text.TextUtils;

import com.syriza.cmp.data.CompanyInformation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONArray;

public class CAMPAppsSharedPreference {

    // Returns null when the directory is missing and may not be created (readOnly) or cannot be created.
    private File getSharedInfoFile(boolean readOnly) {
        File file = null;
        File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (exportDir != null) {
            File path = new File(exportDir, "CAMP");
            try {
                boolean dirReady;
                // When readOnly is true, a missing folder yields null instead of creating an empty
                // directory on disk just to look for the file.
                if (path.exists())
                    dirReady = true;
                else if (readOnly)
                    dirReady = false;
                else
                    dirReady = path.mkdirs();
                if (dirReady)
                    file = new File(path, "SharedInfo");
            } catch (Exception ignored) {
            }
        }
        return file;
    }

    public boolean isSharedInfoFileExist() {
        File file = getSharedInfoFile(true);
        if (file != null)
            return file.exists();
        return false;
    }

    public void writeSharedInfo(CompanyInformation companyInformation) {
        File file = getSharedInfoFile(false);
        if (file != null && companyInformation != null) {
            BufferedWriter bufferedWriter = null;
            try {
                // FileWriter is opened without append, so each write replaces the previous
                // contents and the file holds only the latest record.
                bufferedWriter = new BufferedWriter(new FileWriter(file));
                JSONArray jsonArray = new JSONArray();
                // Positions are 0 account, 1 short description, 2 long description, 3 company name
                // and 4 logo path; readSharedInfo reads by these indices.
                jsonArray.put(companyInformation.getLoginAccount());
                jsonArray.put(companyInformation.getLoginShortDescription());
                jsonArray.put(companyInformation.getLoginLongDescription());
                jsonArray.put(companyInformation.getCompanyName());
                jsonArray.put(companyInformation.getCompanyLogoPath());
                bufferedWriter.write(jsonArray.toString());
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public CompanyInformation readSharedInfo() {
        CompanyInformation companyInformation = null;
        File file = getSharedInfoFile(true);
        if (file != null && file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                // Only the first line is parsed, matching the single line writeSharedInfo
                // produces. A malformed line throws, the exception is caught, and the method
                // returns null.
                String line = bufferedReader.readLine();
                JSONArray jsonArray = new JSONArray(line);
                // optString returns an empty string for a missing index, so an array with fewer
                // than five entries still parses.
                String _account = jsonArray.optString(0);
                String _shortDescription = jsonArray.optString(1);
                String _longDescription = jsonArray.optString(2);
                String _companyName = jsonArray.optString(3);
                String _path = jsonArray.optString(4);
                // A record is created only when at least one of short description, long
                // description, logo path or company name is non-empty. An account alone yields
                // null.
                if (!TextUtils.isEmpty(_shortDescription)
                        || !TextUtils.isEmpty(_longDescription)
                        || !TextUtils.isEmpty(_path)
                        || !TextUtils.isEmpty(_companyName)) {
                    // The constructor's argument order (short, long, path, name, account) differs
                    // from the file order.
                    companyInformation = new CompanyInformation(_shortDescription, _longDescription, _path, _companyName, _account);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return companyInformation;
    }
}
