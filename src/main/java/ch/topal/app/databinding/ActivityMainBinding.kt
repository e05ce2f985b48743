package ch.topal.app.databinding

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import ch.topal.app.R

/**
 * Binding of layout/activity_main, as the data-binding compiler would generate it: the layout
 * binds no variables, so there is nothing to execute.
 */
class ActivityMainBinding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 0) {
    val webView: WebView = root.findViewById(R.id.webView)!!
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false
}
