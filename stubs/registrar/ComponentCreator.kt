// Stands in for Firebase's ComponentFactory.
package registrar

interface ComponentCreator {
    fun getComponents(container: components.Container): Any?
}
