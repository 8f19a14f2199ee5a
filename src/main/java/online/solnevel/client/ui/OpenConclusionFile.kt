package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Conclusion

suspend fun openConclusionFile(conclusion: Conclusion, context: Context) {
    // If fetching the link throws or returns null, the function returns without opening anything.
    val relativeUrl = runCatching { ApiCrm.fileLink(conclusion.file_path) }.getOrNull() ?: return
    // The file link is a path relative to the site root
    val absoluteUrl = "https://clinic-portal.example$relativeUrl"

    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl)))
}
