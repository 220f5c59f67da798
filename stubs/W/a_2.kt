// Stand-in for a Play services API settings holder (obfuscated).
package W

class a_2(a: Int)
