package service

// A service implementation loaded by class name; implementations have a public no-arg constructor
interface ServiceProvider
