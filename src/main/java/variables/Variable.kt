package variables

data class Variable(val name: String, val value: String?)
