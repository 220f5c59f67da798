// Stand-in for FirebaseAuthInvalidCredentialsException (a wrong password, code or credential).
package authapi

class FetchBlock(code: String, message: String) : verify.ApiException(code, message)
