// Stands in for Glide's DiskCache.Writer.
package executor

interface RequestExecutor
