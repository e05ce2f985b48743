/*
 * Lets data binding create the binding for the activity_main layout: getDataBinder wraps that
 * layout's root view in an ActivityMainBinding and passes the component through, while every other
 * layout id, tag or id lookup answers null or 0.
 */
package ch.topal.app

import android.view.View
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import ch.topal.app.databinding.ActivityMainBinding

/**
 * Maps the app's layouts to their bindings, as the data-binding compiler would generate it.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(
        component: DataBindingComponent?,
        view: View,
        layoutId: Int
    ): ViewDataBinding? =
        if (layoutId == R.layout.activity_main) ActivityMainBinding(component, view) else null

    override fun getDataBinder(
        component: DataBindingComponent?,
        views: Array<out View>,
        layoutId: Int
    ): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
