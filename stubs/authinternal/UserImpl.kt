// Stand-in for Firebase Auth's user and sign-in result.
package authinternal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import verify.ApiException

class UserImpl(private val api: FirebaseAuth.Api, @JvmField val uid: String, email: String?, private val anonymous: Boolean) : u2.o_2() {
    @JvmField val userInfo = Info(email)
    // Whether the sign-in made this user.
    @JvmField var q = true

    /**
     * Only asks api whether uid still exists, unlike Firebase, whose reload fetches the user from
     * its server.
     */
    fun refresh(): Task<Any?> = if (api.exists(uid)) Tasks.forResult(null)
        else Tasks.forException(ApiException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))

    override fun n() = refresh()
    override fun p() = anonymous

    class Info(@JvmField val email: String?)
}

class AuthResultImpl(@JvmField val user: UserImpl?)
