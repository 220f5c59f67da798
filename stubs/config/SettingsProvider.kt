// Stand-in for the datatransport runtime's scheduler config provider.
package config

typealias SettingsProvider = inject.ValueProvider
