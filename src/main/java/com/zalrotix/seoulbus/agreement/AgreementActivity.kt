/*
 * Shows the signed-in user the terms they have not yet agreed to, lets them tick terms one by one
 * or all at once, and sends back an agree or disagree entry for every fetched term. On creation it
 * binds the layout, wires a TermsAdapter whose callbacks drive the agree button and the select-all
 * box, and fetches the terms with the session access token. A successful fetch fills isNew and
 * contents, which later choose the submit task and shape its payload. Both submit paths end in
 * completeAgreement, while back and close either resume the caller's flow or exit the app,
 * depending on close-button visibility.
 */
package com.zalrotix.seoulbus.agreement

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.common.AnalyticsLogger
import com.zalrotix.seoulbus.common.UserSession
import com.zalrotix.seoulbus.common.WebViewActivity
import com.zalrotix.seoulbus.common.base.BaseActivity
import com.zalrotix.seoulbus.http.task.FetchTermsTask
import com.zalrotix.seoulbus.http.task.PostTermData
import com.zalrotix.seoulbus.http.task.SubmitChangesTask
import com.zalrotix.seoulbus.http.task.SubmitTermsTask
import com.zalrotix.seoulbus.model.api.ApiError
import com.zalrotix.seoulbus.model.api.TermContainer
import com.zalrotix.seoulbus.model.api.TermsResult
import crash.CrashReporter
import util.JsonUtil
import util.ResourceUtils
import util.ToastUtils
import navigation.ResumeType
import terms.TermsAdapter
import callback.ArrivalCallback
import navigation.Navigator
import databinding.AgreementBinding
import prefs.Preferences

class AgreementActivity : BaseActivity() {

    companion object {
    }

    private lateinit var binding: AgreementBinding
    private lateinit var adapter: TermsAdapter
    /**
     * Stays false until a fetch succeeds; onConfirm sends SubmitChangesTask when true and
     * SubmitTermsTask otherwise.
     */
    private var isNew: Boolean = false
    /**
     * Every fetched term, agreed or pending, while the adapter holds only pending ones;
     * buildPostTermData emits one entry per item here.
     */
    private var contents: List<TermContainer> = emptyList()

    override fun getScreenName() = null

    override fun getContentViewResource() = R.layout.activity_agreement
    override fun preSetContentView() {
    }

    override fun registerView() {
    }

    override fun onNewIntentDelivered(intent: Intent?) {
    }

    override fun useBottomBanner() = false


    override fun onInitCreated(savedInstanceState: Bundle?) {
        // checkNotNull throws if the root view has no binding, and the cast assumes this layout
        // generates AgreementBinding.
        binding = checkNotNull(DataBindingUtil.bind<ViewDataBinding>(mContentRootView)) as AgreementBinding

        // Setting selectAllCheckBox from onChecked also fires the select-all listener registered
        // below whenever the checked state actually changes, which calls adapter.setAllChecked
        // with that value.
        adapter = TermsAdapter(
            onCheckedAll = { binding.agreeButton.isEnabled = it },
            onChecked = { binding.selectAllCheckBox.isChecked = it },
            onClick = {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", ResourceUtils.getString(R.string.service_term_title))
                intent.putExtra("url", it)
                startActivity(intent)
            }
        )
        binding.recyclerView.adapter = adapter

        binding.agreeButton.setOnClickListener { onConfirm() }
        binding.closeButton.setOnClickListener { onBackPressed() }
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        binding.selectAllCheckBox.setOnCheckedChangeListener { _, checked -> adapter.setAllChecked(checked) }

        fetchTerms()
    }

    private fun fetchTerms() {
        // With no access token no request is sent and the screen simply finishes.
        val accessToken = UserSession.instance.accessToken() ?: run {
            finish()
            return
        }
        FetchTermsTask(object : ArrivalCallback() {
            override fun onFailure() {
                post {
                    ToastUtils.showToast(R.string.please_retry_later)
                    onBackPressed()
                }
            }

            override fun onError(apiError: ApiError?) {
                post {
                    apiError?.let { CrashReporter.instance.recordMessage(it.apiErrorMessage) }
                    ToastUtils.showToast(R.string.please_retry_later)
                    onBackPressed()
                }
            }

            override fun onSuccess(response: String) {
                post {
                    // A parse exception yields null, so malformed JSON follows the same path as an
                    // empty term list.
                    val termsResult: TermsResult? = try {
                        JsonUtil.fromJson(response, TermsResult::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    // isNullOrEmpty is also true for a null result, so this one check covers both
                    // parse failure and no terms; past it, the checkNotNull below cannot throw.
                    if (termsResult?.contents.isNullOrEmpty()) {
                        ToastUtils.showToast(R.string.please_retry_later)
                        onBackPressed()
                        return@post
                    }

                    val notAgreedContents = checkNotNull(termsResult).getNotAgreedContents()
                    Preferences.setMaxTermMetaId(termsResult.getMaxTermMetaId())

                    // Only pending terms are shown and checkable, while contents keeps the full
                    // list for the submit payload.
                    adapter.setTerms(notAgreedContents)
                    isNew = termsResult.isNew
                    contents = termsResult.contents
                    // Closing is only allowed when every pending term is optional
                    binding.closeButton.visibility = if (notAgreedContents.any { it.termsMeta?.type != "OPTIONAL" }) View.GONE else View.VISIBLE
                }
            }
        }, accessToken).execute()
    }

    private fun submitTerms() {
        val accessToken = UserSession.instance.accessToken() ?: run {
            finish()
            return
        }
        // Every callback path below dismisses this dialog, but only success leaves the screen; on
        // failure the user stays and can press agree again.
        showProgressDialog(null)
        SubmitTermsTask(object : ArrivalCallback() {
            override fun onFailure() {
                post {
                    dismissProgressDialog()
                    ToastUtils.showToast(R.string.api_error)
                }
            }

            override fun onError(apiError: ApiError?) {
                post {
                    dismissProgressDialog()
                    apiError?.let { CrashReporter.instance.recordMessage(it.apiErrorMessage) }
                    ToastUtils.showToast(R.string.api_error)
                }
            }

            override fun onSuccess(response: String) {
                post {
                    dismissProgressDialog()

                    completeAgreement()
                }
            }
        }, accessToken, buildPostTermData()).execute()
    }

    private fun completeAgreement() {
        val navigator = Navigator.instance
        // If the location term was agreed earlier it is not among the adapter items, and the
        // stored flag is left untouched.
        val locationTerm = adapter.items.firstOrNull { it.term.termsMeta?.code == "KAKAOBUS_LOCATION" }
        locationTerm?.let {
            Preferences.setLocationTermAgreed(it.isChecked)
        }

        AnalyticsLogger.logEvent("KBE-Terms")

        // Any main-screen navigation is started before this activity finishes.
        resumeProcessing()
        finish()
    }

    private fun buildPostTermData(): List<PostTermData> {
        // Example: contents holds ids 1, 2 and 3 with 1 agreed earlier; the adapter shows 2 and 3
        // and the user ticks 2. agreedIds becomes [2, 1], so the result is 1 AGREE, 2 AGREE, 3
        // DISAGREE. A term without termsMeta makes checkNotNull throw.
        val agreed: List<Long> = adapter.items.filter { it.isChecked }.map { checkNotNull(it.term.termsMeta).id }
        val alreadyAgreed: List<Long> = contents.filter { it.getAgreed() }.map { checkNotNull(it.termsMeta).id }
        val agreedIds = agreed + alreadyAgreed
        // Output follows contents order, and an id listed twice in agreedIds changes nothing
        // because only contains is checked.
        return contents.map {
            PostTermData().also { data ->
                data.termsMetaId = checkNotNull(it.termsMeta).id
                data.agreeType = if (agreedIds.contains(data.termsMetaId)) "AGREE" else "DISAGREE"
            }
        }
    }

    private fun submitAgreementChanges() {
        val accessToken = UserSession.instance.accessToken() ?: run {
            finish()
            return
        }
        showProgressDialog(null)
        SubmitChangesTask(object : ArrivalCallback() {
            override fun onFailure() {
                post {
                    dismissProgressDialog()
                    ToastUtils.showToast(R.string.api_error)
                }
            }

            override fun onError(apiError: ApiError?) {
                post {
                    dismissProgressDialog()
                    apiError?.let { CrashReporter.instance.recordMessage(it.apiErrorMessage) }
                    ToastUtils.showToast(R.string.api_error)
                }
            }

            override fun onSuccess(response: String) {

                post {
                    dismissProgressDialog()
                    completeAgreement()
                }
            }
        }, accessToken, buildPostTermData()).execute()
    }

    private fun onConfirm() {
        if (isNew) {
            submitAgreementChanges()
        } else {
            submitTerms()
        }
    }

    override fun onBackPressed() {
        // A visible close button means every pending term is optional, so leaving resumes the
        // flow; otherwise a required term is still pending and the app exits. In both cases
        // super.onBackPressed then finishes this activity.
        if (binding.closeButton.visibility == View.VISIBLE) {
            resumeProcessing()
        } else {
            Navigator.instance.exitApp()
        }
        super.onBackPressed()
    }

    private fun resumeProcessing() {
        // Only ProcessAll starts navigation to the main screen; an absent or different RESUME_TYPE
        // does nothing here.
        val resumeType = intent.getSerializableExtra("RESUME_TYPE")
        if (resumeType == ResumeType.ProcessAll) {
            Navigator.instance.navigateToMain(processAll = true)
        }
    }
}
