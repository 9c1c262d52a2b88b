/*
 * Builds the cast's menu screen: it shows the signed-in cast's name and round profile image from
 * the API, opens the other cast screens, tweets a share text plus URL, and lets the cast replace
 * the profile image. The image change runs as a chain: tapping the image asks for storage
 * permission, opens a picker, crops the pick with UCrop into a new file, and uploads the crop as
 * multipart. Every network call first gets a Firebase ID token with forced refresh, runs the API
 * call on a plain background thread, then posts UI work back with runOnUiThread. loadData runs
 * once in onCreate and reLoadData on every resume, so both run on first start.
 */
package jp.fendano

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yalantis.ucrop.UCrop
import java.io.File
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import jp.fendano.util.showCircleImage
import kotlin.concurrent.thread
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.alert

class CastTopActivity : BaseActivity() {
    /**
     * Lets onActivityResult tell a picker result apart from the UCrop result, which arrives with
     * UCrop.REQUEST_CROP.
     */
    private val PICK_IMAGE_GALLERY_REQUEST_CODE = 100
    /**
     * Filled only by loadData, so until that fetch succeeds the tweet menu item posts just a
     * newline.
     */
    internal var shareText: String = ""
    internal var shareUrl: String = ""
    var currentPhotoPath = ""
    /**
     * Assigned in onCreate and read in onActivityResult for the user's uid. The crop result
     * arrives after onCreate, so it is set by then.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_top)

        // loadData reads FirebaseAuth.getInstance() itself, so it does not need auth, which is
        // only assigned below.
        loadData()

        supportActionBar!!.setTitle("キャストメニュー")
        auth = FirebaseAuth.getInstance()

        val liveScheduleButton: Button = findViewById<Button>(R.id.castLiveScheduleButton)
        val editProfileButton: Button = findViewById<Button>(R.id.castEditProfileButton)

        liveScheduleButton.setOnClickListener {
            val intent = Intent(this, CastLiveListViewActivity::class.java)
            startActivity(intent)

        }
        editProfileButton.setOnClickListener {

            val intent = Intent(this, CastEditActivity::class.java)
            startActivity(intent)
        }

        val createLive = findViewById<Button>(R.id.createLiveButton)
        createLive.setOnClickListener {

            val intent = Intent(this, CreateLiveScheduleActivity::class.java)
            startActivity(intent)
        }

        val liveOnSell = findViewById<Button>(R.id.liveOnSellButton)
        liveOnSell.setOnClickListener {

            val intent = Intent(this, CastLiveOnSellActivity::class.java)
            startActivity(intent)
        }

        val unpublished = findViewById<Button>(R.id.unpublishedButton)
        unpublished.setOnClickListener {

            val intent = Intent(this, CastLiveUnpublishedActivity::class.java)
            startActivity(intent)
        }
        val rxPermissions = RxPermissions(this)
        val castImageView = findViewById<ImageView>(R.id.castImageView)
        castImageView.setOnClickListener {
            // The picker opens only when the permission is granted. A denial does nothing.
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) { openImagesDocument() }
                    }
        }

    }

    override fun onResume() {
        super.onResume()
        // reLoadData refreshes only the name, so returning from another screen does not reload the
        // image or the share text.
        reLoadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.cast_top_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_cast_tweet -> {
                // The posted message is the share template, a newline, then the share URL.
                shareTwitter(shareText + "\n" + shareUrl)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun shareTwitter(text: String) {
        try {
            val appUri = "twitter://post?message=${Uri.encode(text)}"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(appUri)
            }
            startActivity(intent)
        } catch (ex: Exception) {
            // Twitter未インストール時の処理
            val intent = Intent()
            val encodedText = Uri.encode(text)
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse("https://twitter.com/intent/tweet?text=${encodedText}")
            startActivity(intent)
        }
    }

    private fun openCropActivity(sourceUri: Uri, destinationUri: Uri) {
        // The equal 5:5 ratio gives a square crop. start(this) returns the result to
        // onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri)
                .withMaxResultSize(android.R.attr.maxWidth, android.R.attr.maxHeight)
                .withAspectRatio(5f, 5f)
                .start(this)
    }

    internal fun openImagesDocument() {

        // Asks for any openable image, and on KitKat and later narrows the choice to JPEG and PNG
        // through EXTRA_MIME_TYPES.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_GALLERY_REQUEST_CODE)

    }

    /**
     * Makes an empty, uniquely named file under DCIM/Camera for UCrop to write the crop into.
     * createTempFile adds its own digits between the JPEG_<millis>_ prefix and .jpg, and throws
     * IOException if the file cannot be made.
     */
    private fun getImageFile(): File {
        // Create an image file name
        val timeStamp = System.currentTimeMillis()
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir =
                File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "Camera")
        storageDir.mkdirs()
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir  /* directory */
        )

        currentPhotoPath = "file:" + image.absolutePath
        return image
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The crop branch is checked first and returns, so a crop result never falls through to
        // the picker branch.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {

            val uri = UCrop.getOutput(data!!)!!
            val imageFile = File(uri.path)
            val reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            // For a path ending in JPEG_123_456.jpg the suffix is "jpg", so the upload is named
            // "<uid>.jpg". With no dot in the path it is just the uid.
            var suffix = getSuffix(uri.path!!)
            var file_string = auth.currentUser!!.uid
            if (suffix != null) {
                file_string = auth.currentUser!!.uid + "." + suffix
            }
            // Sends the cropped file under the form field "cast".
            val cast = MultipartBody.Part.createFormData("cast", file_string, reqFile)
            // The dialog shown here is hidden either in the success block below or in handleError.
            showProgressDialog()

            val user = FirebaseAuth.getInstance().currentUser
            user!!.getIdToken(true).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val idToken = task.result!!.token
                    thread {
                        try {
                            // A non-success HTTP status calls handleError(null) and ends the
                            // thread. Thrown network errors go to the catch below.
                            if (!APIClient.postImage(idToken!!, cast, reqFile).isSuccessful) return@thread handleError(null)
                            runOnUiThread {
                                hideProgressDialog()
                                alert("画像のアップロードが完了しました") {
                                    title = "お知らせ"
                                    positiveButton("OK") {
                                    }
                                }.show()
                                // Shows the local cropped file's URI rather than fetching the
                                // uploaded image back.
                                val file = uri.toString()
                                showCircleImage(file, findViewById<ImageView>(R.id.castImageView))
                            }

                        } catch (e: Exception) {
                            handleError(e)
                        }
                    }
                } else {
                    handleError(task.exception)
                }
            }
            return
        }

        if (requestCode == PICK_IMAGE_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data!!
            val destinationUri = Uri.fromFile(getImageFile())
            openCropActivity(uri, destinationUri)
        }
    }

    fun getSuffix(fileName: String): String? {
        // Takes the text after the last dot: "a.b.png" gives "png", "name." gives an empty string,
        // and a path with no dot gives null.
        if (fileName.indexOf(".") != -1) {
            return fileName.substring(fileName.lastIndexOf(".") + 1)
        } else {
            return null
        }
    }

    private fun loadData() {
        val user = FirebaseAuth.getInstance().currentUser
        user!!.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        // A null response body makes body()!! throw, which the catch routes to
                        // handleError.
                        val retInfo = APIClient.fetchCastInfoList(idToken!!)
                        val res = retInfo.body()!!
                        runOnUiThread {
                            val castInfo = res.result
                            // A non-null force_update replaces the normal display with an alert
                            // whose OK opens res.url. The name, image and share fields stay unset
                            // in that case.
                            if (res.force_update != null) {
                                alert(res.message!!) {
                                    title = res.title!!
                                    positiveButton("OK") {
                                        val url = res.url!!
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                }.show()
                            } else {
                                // The template marks line breaks with "¥", which this turns into
                                // newlines for the tweet.
                                shareText = res.result.template1.replace("¥", "\n")
                                shareUrl = res.result.share_url
                                val tv = findViewById<TextView>(R.id.castNameTextView)
                                tv.text = castInfo.name
                                val image = castInfo.image
                                val castImageView = findViewById<ImageView>(R.id.castImageView)
                                showCircleImage(image, castImageView)
                            }
                        }

                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
            } else {
                handleError(task.exception)
            }
        }
    }

    /**
     * Same token and fetch flow as loadData, but on success it only updates the name text.
     */
    private fun reLoadData() {
        val user = FirebaseAuth.getInstance().currentUser
        user!!.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        val retInfo = APIClient.fetchCastInfoList(idToken!!)
                        val res = retInfo.body()!!
                        runOnUiThread {
                            if (res.force_update != null) {
                                alert(res.message!!) {
                                    title = res.title!!
                                    positiveButton("OK") {
                                        val url = res.url!!
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                }.show()
                            } else {
                                val castInfo = res.result
                                val tv = findViewById<TextView>(R.id.castNameTextView)
                                tv.text = castInfo.name
                            }
                        }
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
            } else {
                handleError(task.exception)
            }
        }
    }

    /**
     * Can be called from any thread, because it posts to the UI thread. It hides the progress
     * dialog and shows the same generic retry alert for every failure.
     */
    internal fun handleError(error: Exception?) {
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {
                }
            }.show()
        }
    }

}
