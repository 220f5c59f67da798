/*
 * A named runtime variable whose value may be null.
 */
package variables

class Variable(val name: String, val value: String?)
