package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.VehiclePayment

class VehiclePaymentItemContent12(private val items: List<Any?>, private val vehicleMap: Map<String, Any?>, private val onNavigateToVehicles: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Track whether the scope or the index changed so the item can be skipped otherwise
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    // If the caller left index bits 0x30 unset, the composer decides: 32 for changed, 16 for
    // unchanged.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skipped only when scope and index both read unchanged and nothing forces a rerun.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if this index holds anything but a VehiclePayment.
      val payment: VehiclePayment = items.get(index) as VehiclePayment
      composer.startReplaceGroup(1967548536)
      sourceInformation(composer, "CN(vp)*327@15344L235:GlobalSearchDialog.kt#r5l3c7")
      // A missing or null name falls back to the raw vehicleId.
      val vehicleName: String? = vehicleMap.get(payment.vehicleId) as String?
      SearchVehiclePaymentItem(payment, vehicleName ?: payment.vehicleId, onNavigateToVehicles, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    composer.skipToGroupEnd()
  }
}
