/*
 * Lets the PreviewerUtils companion's members be called through the core package.
 */
package core

typealias AppServices = app.previewer.utils.PreviewerUtils.Companion
