// Stand-in names for Firebase Auth's user and sign-in result (obfuscated).
package v2

typealias e = authinternal.UserImpl
typealias B_2 = authinternal.AuthResultImpl
