// Stand-in for the device's Google Play services in their one job here: handing out FCM
// registration tokens. A Robolectric shadow of the client call (Rpc.send) through which
// firebase-messaging asks Play services for a token; robolectric.properties installs it for the
// tests and the StartApp launcher. The token is made per install: from the Firebase installation
// id ("appid", which firebase-installations makes and keeps per install) and the sender.
package playservices

import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

@Implements(className = "com.google.android.gms.cloudmessaging.Rpc")
class ShadowRpc {
    @Implementation
    fun send(data: Bundle): Task<Bundle> {
        val installation = data.getString("appid")
        val token = "$installation:" + UUID.nameUUIDFromBytes("$installation/${data.getString("sender")}".toByteArray())
        return Tasks.forResult(Bundle().apply { putString("registration_id", token) })
    }
}
