/*
 * Requests and checks the runtime permissions the scanner needs through EasyPermissions, using
 * CAMERA_PERMISSION_ID as the request code. Both methods choose the same permission set by API
 * level, so requestPermissions and hasPermissions stay in step. From API 33 (TIRAMISU) on, only
 * the camera is involved. Below it, external storage read and write are added.
 */
package ch.melvelia.webcontainer.ui.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import ch.melvelia.webcontainer.ui.constants.Constants.CAMERA_PERMISSION_ID
import pub.devrel.easypermissions.EasyPermissions

class Permissions: EasyPermissions() {

    companion object {

        fun requestPermissions(activity: Activity) {
            // From API 33 on only the camera is asked for, and the storage permissions are left
            // out entirely.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EasyPermissions.requestPermissions(activity,
                    "",
                    CAMERA_PERMISSION_ID,
                    Manifest.permission.CAMERA
                    )
            } else {
                EasyPermissions.requestPermissions(activity,
                    "",
                    CAMERA_PERMISSION_ID,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE

                )
            }
        }

        fun hasPermissions(context: Context): Boolean {
            // Each branch must list the same permissions as the matching branch of
            // requestPermissions, or a fully granted request could still report false here.
            return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               EasyPermissions.hasPermissions(context,
                    Manifest.permission.CAMERA
                    )
            } else {
                EasyPermissions.hasPermissions(context,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE

                )
            }
        }
    }
}
