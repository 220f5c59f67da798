// Stands in for Firebase's ComponentContainer.
package components

interface Container
