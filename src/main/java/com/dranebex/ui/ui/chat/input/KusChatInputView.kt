/*
 * Builds the chat input bar, where the user types and sends a message and attaches photos or
 * files, passing each action on to KusChatViewModel. The constructors only inflate the layout, so
 * initView must be called before any other use: it sets the view model, the observers and the
 * listeners. To attach, the user taps the icon and picks an entry in a dialog, and openCamera or
 * openDocumentPicker then asks the view model for a permission or starts an intent. The permission
 * result comes back through onRequestPermissionsResult, which retries the action. The intent
 * result comes back through onActivityResult, which calls attachDocument. The view model's
 * inputAttachments LiveData then drives the thumbnail list.
 */
package com.dranebex.ui.ui.chat.input

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import com.dranebex.core.exception.KusFileNotSupportedException
import com.dranebex.core.exception.KusFileTooLargeException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusChatInputBarLayoutBinding
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.ui.chat.KusChatViewModel
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showKeyboard
import com.dranebex.ui.utils.extensions.showSnackbar
import com.dranebex.ui.utils.helpers.KusFileUtil
import com.dranebex.ui.utils.helpers.KusPermission
import java.io.File

internal class KusChatInputView : LinearLayout {

    /**
     * Each constructor inflates the layout and attaches it to this view, so binding exists from
     * construction on, while viewModel stays unset until initView.
     */
    constructor(context: Context) : super(context) {
        with(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater) {
            binding = KusChatInputBarLayoutBinding.inflate(this, this@KusChatInputView, true)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        with(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater) {
            binding = KusChatInputBarLayoutBinding.inflate(this, this@KusChatInputView, true)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        with(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater) {
            binding = KusChatInputBarLayoutBinding.inflate(this, this@KusChatInputView, true)
        }
    }

    /**
     * Set only in initView; any listener or callback that runs before that call would hit an
     * uninitialized lateinit.
     */
    private lateinit var viewModel: KusChatViewModel
    private lateinit var viewLifecycleOwner: LifecycleOwner
    private lateinit var binding: KusChatInputBarLayoutBinding
    private lateinit var adapter: KusAdapter

    /**
     * The camera writes the photo to this Uri, so a 1122 result reads it from here instead of from
     * the result Intent.
     */
    private var currentPhotoUri: Uri? = null

    fun initView(viewModel: KusChatViewModel, viewLifecycleOwner: LifecycleOwner) {
        this.viewModel = viewModel
        this.viewLifecycleOwner = viewLifecycleOwner

        // Caps the typed text at 10240 characters; longer input or pasted text is cut to that
        // length.
        binding.etTypeMessage.filters = arrayOf(InputFilter.LengthFilter(10240))

        // Hides the attach icon only when disableAttachments is exactly true, and gives the text
        // field a start padding in its place; null settings or a null flag leave the bar as it is.
        viewModel.chatSettings.observe(viewLifecycleOwner) { result ->
            result.dataOrNull?.let { chatSettings ->
                if (chatSettings.disableAttachments == true) {
                    binding.ivAttachment.remove()
                    binding.etTypeMessage.apply {
                        setPadding(
                            resources.getDimensionPixelSize(R.dimen.kus_input_text_message_padding),
                            0,
                            0,
                            0
                        )
                    }
                }
            }
        }

        // The adapter must exist before setupObservers, because the inputAttachments observer
        // calls submitList on it.
        setupAdapter()
        showKeyboard()
        setupObservers(viewModel, viewLifecycleOwner)
        setClickListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored; after a cancelled capture currentPhotoUri stays
        // set but is not used.
        if (resultCode == Activity.RESULT_OK) {
            // 1122: camera capture, 1123: file picker
            when (requestCode) {
                1122 -> attachDocument(uri = currentPhotoUri)
                1123 -> attachDocument(uri = data?.data)
            }
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 1133: camera permission, 1134: storage permission
        when (requestCode) {
            1133 -> {
                // grantResults can be empty when the request was interrupted, so that counts as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    showSnackbar(
                        context.resources.getString(R.string.kus_camera_permission_denied)
                    )
                }
            }
            1134 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openDocumentPicker()
                } else {
                    showSnackbar(
                        context.resources.getString(R.string.kus_storage_permission_denied)
                    )
                }
            }
        }
    }

    fun enableInputView() {
        binding.root.show()
    }

    fun disableInputView() {
        binding.root.remove()
    }

    /**
     * Returns without a message on a null uri or when getThumbnailFileDetails returns null.
     * Otherwise it adds the sizes of the files already attached (0 if the list is null) and
     * rejects a file that would go over MAX_ATTACHMENT_SIZE. For example, with a 10 MB limit and 7
     * MB attached, 3 MB is left: a 4 MB file gives -1 and is rejected with a message quoting 3 MB,
     * while a 3 MB file fits exactly.
     */
    private fun attachDocument(uri: Uri?) {
        if (uri == null) {
            return
        }

        try {
            val kusDocumentDetails = KusFileUtil.getThumbnailFileDetails(
                context,
                uri
            ) ?: return

            val currentFileSize = viewModel.inputAttachments.value?.map { it.fileSize }?.sum() ?: 0L

            val availableSize = MAX_ATTACHMENT_SIZE - currentFileSize
            if (availableSize - kusDocumentDetails.fileSize < 0) {
                showSnackbar(
                    context.getString(R.string.kus_total_attachment_size_cannot_be_more_than) + " " + Formatter.formatFileSize(
                        context,
                        availableSize.toLong()
                    )
                )
                return
            }
            viewModel.attachDocument(thumbnailAttachment = kusDocumentDetails)
        } catch (e: KusFileNotSupportedException) {
            showSnackbar(context.getString(R.string.kus_file_type_not_suppoted))
        } catch (e: KusFileTooLargeException) {
            showSnackbar(context.getString(R.string.kus_attachment_size_cannot_be_more_than))
        }
    }

    /**
     * Does nothing when no app can handle image capture. If the output file cannot be created, it
     * logs the error, shows a snackbar and starts no intent.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = KusFileUtil.createImageFile(context)
            } catch (ex: Exception) {
                KusLog.kusLogError("Error creating file for capturing photo")
                showSnackbar(resources.getString(R.string.kus_unable_to_open_camera))
            }
            if (photoFile != null) {
                // The Uri is stored before the intent starts, so the 1122 result can find the
                // photo.
                currentPhotoUri = KusFileUtil.getUriFromFile(context, photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
                viewModel.startIntent(
                    kusStartIntent = KusStartIntent(takePictureIntent, 1122)
                )
            }
        }
    }

    private fun openCamera() {
        // Runtime permissions exist only from API 23 on, so older devices go straight to the
        // camera. After a grant, onRequestPermissionsResult with 1133 calls openCamera again, and
        // this time the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !KusPermission.isCameraPermissionAvailable(context)) {
            viewModel.requestPermission(
                permission = KusRequestPermission(
                    permission = Manifest.permission.CAMERA,
                    requestCode = 1133
                )
            )
        } else {
            dispatchTakePictureIntent()
        }
    }

    /**
     * Request code 1134 routes a permission grant back here through onRequestPermissionsResult,
     * and 1123 routes the picked file to attachDocument.
     */
    private fun openDocumentPicker() {
        showFilePicker(
            requestCode = 1134,
            mimeType = "*/*",
            title = resources.getString(R.string.kus_attach_file),
            pickFileResultCode = 1123
        )
    }

    private fun showFilePicker(
        requestCode: Int,
        mimeType: String,
        title: String,
        pickFileResultCode: Int
    ) {
        // Returns right after asking, so the picker only opens on the retry that follows a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !KusPermission.isStoragePermissionAvailable(context)) {
            viewModel.requestPermission(
                permission = KusRequestPermission(
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE,
                    requestCode = requestCode
                )
            )
            return
        }
        val intent = Intent()
        intent.type = mimeType
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (intent.resolveActivity(context.packageManager) != null) {
            val intentChooser = Intent.createChooser(intent, title)
            viewModel.startIntent(
                kusStartIntent = KusStartIntent(intentChooser, pickFileResultCode)
            )
        }
    }

    private fun setClickListeners() {
        binding.etTypeMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Sends the trimmed text on every edit, so whitespace-only input reaches the view
                // model as an empty string.
                viewModel.textChanged(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        binding.etTypeMessage.setOnEditorActionListener { _, actionId, _ ->
            // IME_ACTION_SEND does what the send button does, when the button is enabled.
            if (actionId == EditorInfo.IME_ACTION_SEND && binding.btnSendMessage.isEnabled) {
                binding.btnSendMessage.performClick()
            }
            // Returning true consumes every editor action, including those other than send.
            true
        }

        binding.btnSendMessage.setOnClickListener {
            viewModel.sendClicked()
            // The view model already has the text from textChanged; clearing afterwards then
            // reports an empty string through afterTextChanged.
            binding.etTypeMessage.text?.clear()
        }

        binding.ivAttachment.setOnClickListener {

            // Adds the camera entry only when KusPermission.isCameraPermissionDeclared returns
            // true. Because the list can have one or two entries, the choice is matched by its
            // label, not by its index.
            val pickerEntries = mutableListOf<String>()

            if (KusPermission.isCameraPermissionDeclared(context)) {
                pickerEntries.add(resources.getString(R.string.kus_camera))
            }

            pickerEntries.add(resources.getString(R.string.kus_attach_file))

            val builder: AlertDialog.Builder = AlertDialog.Builder(context)

            builder.apply {
                setItems(pickerEntries.toTypedArray()) { _, which ->
                    when (pickerEntries[which]) {
                        resources.getString(R.string.kus_camera) -> {
                            openCamera()
                        }
                        resources.getString(R.string.kus_attach_file) -> {
                            openDocumentPicker()
                        }
                    }
                }
                setNegativeButton(R.string.kus_cancel, null)
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    private fun setupAdapter() {
        // Both item views share one listener, so removing an image or a document goes to
        // viewModel.removeAttachment.
        adapter = KusAdapter.createInstance(
            KusImageThumbnailItemView(thumbnailClickListener),
            KusDocumentThumbnailItemView(thumbnailClickListener)
        )
        binding.rvThumbnailAttachment.adapter = adapter
    }

    private fun setupObservers(kusChatViewModel: KusChatViewModel, lifecycleOwner: LifecycleOwner) {

        // Only KUS_OFFLINE shows the leave-a-message hint; every other value, null included, shows
        // the type-a-message hint.
        kusChatViewModel.chatAvailability.observe(lifecycleOwner) { chatAvailability ->
            binding.etTypeMessage.hint = resources.getString(
                when (chatAvailability) {
                    KusChatAvailability.KUS_OFFLINE -> R.string.kus_leave_a_message
                    else -> R.string.kus_type_a_message
                }
            )
        }

        kusChatViewModel.sendButtonDisabled.observe(lifecycleOwner) { sendButtonDisabled ->
            binding.btnSendMessage.isEnabled = !sendButtonDisabled
            // Half opacity marks the button as disabled.
            binding.btnSendMessage.alpha = if (sendButtonDisabled) 0.5f else 1.0f
        }

        kusChatViewModel.inputAttachments.observe(lifecycleOwner) { inputAttachments ->
            if (inputAttachments.isEmpty()) {
                binding.rvThumbnailAttachment.remove()
            } else {
                binding.rvThumbnailAttachment.show()
                adapter.submitList(inputAttachments.toList())
                binding.rvThumbnailAttachment.scrollToPosition(inputAttachments.size - 1)
            }
        }
    }

    /**
     * Property initializers run before the secondary constructor bodies, so this listener already
     * exists when setupAdapter passes it on; viewModel is only read when a remove is clicked.
     */
    private val thumbnailClickListener = object : ThumbnailClickListener {
        override fun removeClicked(thumbnailFile: KusThumbnailFile) {
            viewModel.removeAttachment(thumbnailFile)
        }
    }
}
