/*
 * Supplies OTAViewModel to a ViewModelProvider, handing the callback and device payload to its
 * constructor.
 */
package com.baidu.blemeshota.viewmodle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.baidu.blemeshota.OtaCallback
import com.baidu.blemeshota.bean.OTAIotDevicesInfoData

/**
 * modelClass is ignored and the cast is unchecked, so this factory must only be asked for
 * OTAViewModel.
 */
@Suppress("UNCHECKED_CAST")
class OTAViewModelFactory(val callback: OtaCallback, private val payload: OTAIotDevicesInfoData) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OTAViewModel(callback, payload) as T
    }
}
