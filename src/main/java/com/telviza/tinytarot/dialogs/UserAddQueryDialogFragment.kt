/*
 * Shows a full-screen dialog where the signed-in user writes a query, with a live character count
 * shown against 280, and stores it in Firestore under their uid. onCreateView inflates the layout
 * and finds the toolbar, and onViewCreated then wires the toolbar, the buttons and the text
 * watcher, so it relies on toolbar being set first. On Submit, the text is checked by hasBadWords.
 * If it is non-blank, Submit is disabled and the text is passed to an anonymous
 * FirestoreUserAddQuerySetter. Its success callback shows a toast, calls dismissListener with true
 * and closes the dialog, while its failure callback re-enables Submit.
 */
package com.telviza.tinytarot.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreUserAddQuerySetter
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Locale

@Suppress("NAME_SHADOWING")
class UserAddQueryDialogFragment(
    currentUser: FirebaseUser,
    dismissListener: (
        dismissedViaDone: Boolean
    ) -> Boolean,
) : DialogFragment() {

    private val currentUser: FirebaseUser = currentUser
    /**
     * Called with true after a successful write and with false on Cancel, and its Boolean result
     * is ignored here. The toolbar's navigation button closes the dialog without calling it.
     */
    private val dismissListener = dismissListener

    /**
     * Assigned only in onCreateView. If that lookup fails, it stays uninitialized and the access
     * in onViewCreated throws.
     */
    private lateinit var toolbar: Toolbar

    companion object {
        /**
         * Entries are lowercase and are matched as substrings of the lowercased input, so any
         * longer word that contains an entry also matches. For example, "Shoe" becomes "shoe",
         * which contains "hoe".
         */
        val badWordsArray = arrayListOf(
            "shit",
            "fuck",
            "fag",
            "bitch",
            "hoe",
            "cunt",
            "retard",
            "nigger",
            "cunt",
            "dick",
            "pussy",
            "faggot",
            "anus",
            "n*gger",
            "nigg*r",
            "niggr",
            "n*gg*r"
        )

    }

    /**
     * The window exists only once the dialog has started, so the full-screen size is applied here
     * instead of in onCreateView.
     */
    override fun onStart() {
        super.onStart()

        //set dialog size on start... this will override the layout layout_width and layout_height xml attributes!!
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {

        //return the inflated xml layout resources as a View object, to be displayed in the modal
        super.onCreateView(inflater, viewGroup, bundle)
        val layout =
            inflater.inflate(
                R.layout.user_add_query_dialog_fragment_layout,
                viewGroup,
                false
            )

        //initialize the toolbar
        try {
            toolbar = layout.findViewById(R.id.toolbar_panel_user_add_query_dialog)
        } catch (e: Exception) {
            // The exception is only logged and the view is still returned.
            Log.d("XYZ", "toolbar = view.findViewById(R.id.toolbar_panel) error: $e")
        }

        return layout
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        //set the cancel button on this custom toolbar
        toolbar.setNavigationOnClickListener {
            dismiss()
        }

        val editText =
            view.findViewById<TextInputLayout>(R.id.user_add_query_dialog_editText)
        val buttonCancel =
            view.findViewById<MaterialButton>(R.id.user_add_query_dialog_button_cancel)
        val buttonSubmit =
            view.findViewById<MaterialButton>(R.id.user_add_query_dialog_button_submit)
        val characterCount: TextView =
            view.findViewById<TextView>(R.id.user_add_query_dialog_character_count)
        val errorText =
            view.findViewById<TextView>(R.id.user_add_query_dialog_text_error)

        // editText is the TextInputLayout, and its inner EditText can be null. In that case
        // neither the button listeners nor the counter are attached.
        editText.editText?.let {

            setButtonListeners(
                buttonCancel,
                buttonSubmit,
                it,
                editText,
                errorText
            )

            //set editText text changed listener for character count
            it.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                    if (charSequence != null) {
                        // Shows the current length. For example, "hello" shows "5/280". Nothing
                        // here stops input past 280.
                        characterCount.setText("${charSequence.length}/280")
                    }
                }

            })
        }

    }

    private fun setButtonListeners(
        buttonCancel: MaterialButton,
        buttonSubmit: MaterialButton,
        editText: EditText,
        textInputLayout: TextInputLayout,
        errorTextView: TextView
    ) {

        // Created once per view and shared by every Submit click, so its callbacks close over this
        // view's buttonSubmit.
        val firestoreUserAddQuerySetter: FirestoreUserAddQuerySetter =
            object : FirestoreUserAddQuerySetter(
                db = Firebase.firestore
            ) {
                // This runs only after the write succeeds. The dialog stays open until then, with
                // Submit disabled so the query is stored once.
                override fun onUserQueryAddSuccess() {
                    // The user may have left before the write completed.
                    if (!isAdded) return
                    Toast.makeText(
                        requireContext(),
                        "Query successfully added!",
                        Toast.LENGTH_LONG
                    ).show()

                    dismissListener(true)
                    dismiss()
                }

                override fun onUserQueryAddFailure() {
                    // Lets the user retry, and no error message is shown.
                    buttonSubmit.isEnabled = true
                }
            }

        // Cancel passes false; a successful submit passes true.
        buttonCancel.setOnClickListener {
            //cancel dialog without doing anything
            dismissListener(
                false
            )
            dismiss()
        }

        buttonSubmit.setOnClickListener {
            // The word check runs before the blank check, and a passing check clears any error
            // left from an earlier attempt.
            if (
                !hasBadWords(
                    editText.text.toString()
                )
            ) {
                textInputLayout.error = null
                errorTextView.setText("")
            } else {
                textInputLayout.error = "Bad words detected."
                errorTextView.setText("Please don't use bad words.")
                return@setOnClickListener
            }

            // Blank or whitespace-only text does nothing, and Submit stays enabled.
            if (editText.text.toString().isNotBlank()) {

                val query = editText.text.toString()
                val uid = currentUser.uid

                //add user query to firestore under the UID for the current user
                buttonSubmit.isEnabled = false
                // Submit was disabled just above, before the asynchronous write starts, so
                // repeated taps cannot send the query again while this write is pending.
                firestoreUserAddQuerySetter.addUserQueryToFirestore(
                    query,
                    uid
                )
            }
        }
    }

    private fun hasBadWords(
        interpretationString: String
    ): Boolean {
        return badWordsArray.any {
            // The lowercasing is redone for each entry, and Locale.US keeps it from depending on
            // the device language. For example, "SHOE" matches "hoe".
            interpretationString.toLowerCase(Locale.US).contains(it)
        }
    }

}
