/*
 * Holds the request code that tags the camera permission request.
 */
package ch.melvelia.webcontainer.ui.constants

object Constants {
    const val CAMERA_PERMISSION_ID= 100
}
