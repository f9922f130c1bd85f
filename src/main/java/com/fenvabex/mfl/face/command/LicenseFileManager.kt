/*
 * Keeps license data in a private "lic" folder of the app. saveForensicsLicense writes the license
 * file, writeLicenseMeta records an update-time string in lic_meta.txt, and isLicenseMetaCurrent
 * compares a given time with that record. All three resolve the folder through getLicenseDir, so
 * they read and write the same place. I/O failures are caught, not thrown: writes stop quietly,
 * and reads give null or false.
 */
package com.fenvabex.mfl.face.command

import android.content.Context
import android.content.ContextWrapper
import com.fenvabex.mfl.face.util.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException

class LicenseFileManager {

    // Creates the folder "lic" in the app specific storage, falls back to filesDir
    fun getLicenseDir(context: Context): File {
        // The application context is used so the folder belongs to the app rather than to one
        // component; getDir creates the folder if needed and mkdirs tries again.
        val contextWrapper = ContextWrapper(context.applicationContext)
        val dir = contextWrapper.getDir("lic", Context.MODE_PRIVATE)

        if(dir != null){
            dir.mkdirs()
        }

        // When the folder cannot be made, files land in filesDir, and every method follows, since
        // all of them resolve the folder here.
        if(dir == null || !dir.exists()) {
            return context.applicationContext.filesDir
        } else {
            return dir
        }
    }

    public fun writeLicenseMeta(context: Context, lastUpdatedOn: String){
        var fileWriter: FileWriter? = null
        try {
            val licenseDir: File = getLicenseDir(context)
            // FileWriter truncates the file, so only the latest time is kept; it writes in the
            // platform default charset while the reader uses UTF-8.
            fileWriter = FileWriter(File(licenseDir, "lic_meta.txt"))
            // last license update time
            fileWriter.write(lastUpdatedOn)
            fileWriter.close()
        }catch (ex: IOException) {
            if (fileWriter != null) {
                try {
                    fileWriter.close()
                } catch (exxx: IOException) {
                    exxx.printStackTrace()
                }
            }
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun saveForensicsLicense(context: Context, fileContent: String): File? {
        try {
            // Save the license file to the license folder
            val fileContentByte = fileContent.toByteArray()
            val licenseDir: File = getLicenseDir(context)
            val licenseFile = File(licenseDir, "forensics.license")
            // writeBytes replaces any earlier license; the file is returned only if it exists
            // afterwards.
            licenseFile.writeBytes(fileContentByte)
            if (licenseFile.exists()) {
                return licenseFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return null
    }

    fun isLicenseMetaCurrent(context: Context, licenseUpdatedTime: String?): Boolean {
        Logger.info("verifyLicenseExpiryDate-> checking expiry of license file locally.")

        if (licenseUpdatedTime == null) {
            Logger.info("verifyLicenseExpiryDate-> license last updated on is NULL.")
            return false
        }
        Logger.info("verifyLicenseExpiryDate-> license last updated on $licenseUpdatedTime.")

        try {
            val licenseDir: File = getLicenseDir(context)
            // A missing file throws FileNotFoundException, an IOException, so before any meta is
            // written this returns false.
            val metaContent = File(licenseDir, "lic_meta.txt").readText(Charsets.UTF_8)

            // Exact string comparison with no trimming, so a stored value with an extra newline or
            // space does not match.
            return if(metaContent == licenseUpdatedTime) {
                Logger.info("verifyLicenseExpiryDate-> meta data matches with last license update time.")
                true
            } else {
                Logger.info("verifyLicenseExpiryDate-> meta data and last license update time are different.")
                false
            }
        } catch (e: IOException) {
            Logger.info("verifyLicenseExpiryDate-> exception in license meta reading= ${e.message}")
            return false
        }
    }
}
