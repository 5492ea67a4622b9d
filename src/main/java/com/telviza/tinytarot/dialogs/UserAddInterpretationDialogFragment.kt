/*
 * Presents a full-screen dialog where the signed-in user writes an interpretation for one tarot
 * card and submits it to Firestore. onCreateView fills in the card title and image and finds the
 * toolbar. onViewCreated wires the toolbar, the buttons and a live character counter.
 * setButtonListeners builds a Firestore setter whose callbacks close the dialog on success or
 * re-enable submit on failure. Text is checked against a word list before anything is sent, and
 * nothing is sent without a current user or with blank text.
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.MainActivity
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreUserAddInterpretationSetter
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Locale

class UserAddInterpretationDialogFragment(private val tarotCard: TarotCard) : DialogFragment() {
    private lateinit var toolbar: Toolbar

    companion object {
        /**
         * These are the lowercase fragments that hasBadWords searches for. A match anywhere in the
         * lowercased input, even inside a longer word, blocks submission.
         */
        val badWordsArray =
            arrayListOf(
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Change the dialog's layout dimensions to fill the screen
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(
            R.layout.user_add_interpretation_dialog_fragment_layout,
            container,
            false
        )

        try {
            // The title and image come from the tarotCard passed to the constructor, not from
            // fragment arguments.
            val cardTitle =
                view.findViewById<TextView>(R.id.user_add_interpretation_dialog_card_title)
            val cardImage =
                view.findViewById<ImageView>(R.id.user_add_interpretation_card_image_view)
            toolbar = view.findViewById(R.id.toolbar_panel_user_add_interpretation_dialog)

            setCardImageAndTitle(
                cardTitle,
                cardImage
            )
        } catch (e: Exception) {
            Log.d("XYZ", "toolbar = view.findViewById(R.id.toolbar_panel) error: $e")
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar navigation icon closes the dialog without submitting anything.
        toolbar.setNavigationOnClickListener {
            dismiss()
        }

        val textInputLayout =
            view.findViewById<TextInputLayout>(R.id.user_add_interpretation_dialog_editText)
        val buttonCancel =
            view.findViewById<MaterialButton>(R.id.user_add_interpretation_dialog_button_cancel)
        val buttonSubmit =
            view.findViewById<MaterialButton>(R.id.user_add_interpretation_dialog_button_submit)
        val characterCountTextView =
            view.findViewById<TextView>(R.id.user_add_interpretation_dialog_character_count)
        val textErrorTextView =
            view.findViewById<TextView>(R.id.user_add_interpretation_dialog_text_error)
        val editText = textInputLayout.editText

        // The buttons and the counter are wired only when the TextInputLayout holds an EditText.
        if (editText != null) {
            setButtonListeners(
                buttonCancel,
                buttonSubmit,
                editText,
                textInputLayout,
                textErrorTextView
            )
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.let {
                        // Shows the current length after every change; for example, typing the
                        // fifth character shows 5/280.
                        characterCountTextView.text = "${s.length}/280"
                    }
                }
            })
        }
    }

    private fun setCardImageAndTitle(cardTitle: TextView, cardImage: ImageView) {
        cardTitle.text = tarotCard.title

        // tarotCard.imageId is used as a drawable resource id.
        cardImage.setImageDrawable(
            ContextCompat.getDrawable(requireContext(), tarotCard.imageId)
        )
    }

    private fun setButtonListeners(
        buttonCancel: MaterialButton,
        buttonSubmit: MaterialButton,
        editText: EditText,
        inputLayout: TextInputLayout,
        errorText: TextView
    ) {
        // One setter object serves every tap on submit. Its callbacks run later, once the
        // Firestore write finishes or fails.
        val firestoreUserAddInterpretationSetter =
            object :
                FirestoreUserAddInterpretationSetter(Firebase.firestore) {
                override fun onUserInterpretationAddSuccess(
                    tarotCard: TarotCard,
                    listSize: Int
                ) {
                    // The user may have left before the write completed.
                    if (!isAdded) return
                    // listSize comes from the setter's success callback and appears as the total
                    // in the message.
                    Toast.makeText(
                        requireContext(),
                        "Your interpretation for ${tarotCard.title} was successfully submitted. Interpretation 1 of $listSize",
                        Toast.LENGTH_LONG
                    ).show()

                    dismiss()
                }

                override fun onUserInterpretationAddFailure() {
                    // Undoes the disable set before the request, so the user can tap submit again
                    // after a failed write.
                    buttonSubmit.isEnabled = true
                }
            }

        buttonSubmit.setOnClickListener {
            // The word check runs before the sign-in and blank checks, so a blocked word shows the
            // error even when no user is signed in.
            if (!hasBadWords(editText.text.toString())) {
                // Clears any error left over from an earlier rejected attempt.
                inputLayout.error = null
                errorText.text = ""

                // A new entry starts with viewCount 0, and its meaning is the raw text exactly as
                // typed, without trimming.
                val interpretation =
                    Interpretation(
                        viewCount = 0,
                        meaning = editText.text.toString()
                    )

                // With no current user or no uid, the tap does nothing and shows no message.
                MainActivity.currentUser?.uid?.let { uid ->
                    if (editText.text.toString().isNotBlank()) {
                        // Submit stays disabled while the entry is stored, so a second tap adds
                        // nothing.
                        buttonSubmit.isEnabled = false
                        // Sends the uid, the card and the new entry. The result comes back through
                        // the two callbacks overridden above.
                        firestoreUserAddInterpretationSetter.addUserInterpretationAggregateToFirestore(
                            uid,
                            tarotCard,
                            interpretation
                        )
                    }
                }
            } else {
                // Shows the rejection on both the field and the separate text view, and leaves the
                // text in the box for editing.
                inputLayout.error = "Bad words detected."
                errorText.text = "Please don't use bad words."
            }
        }

        buttonCancel.setOnClickListener {
            dismiss()
        }
    }

    private fun hasBadWords(interpretationString: String): Boolean {
        for (badWord in badWordsArray) {
            // Lowercasing with Locale.US makes the check ignore case, so input typed in capitals
            // still matches its lowercase entry. The first match returns true.
            if (interpretationString.lowercase(Locale.US).contains(badWord)) {
                return true
            }
        }

        // Reached only when no entry appears in the text, which includes empty input.
        return false
    }
}
