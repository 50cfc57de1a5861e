// Stand-in for the AI gateway's code indexing client, written from the program's calls: what a run
// saves on (memory: files are read and sent in small batches).
package ai.grazie.code.indexing.model.index

enum class OptimizationMode(val batchSize: Int) { MEMORY_EFFECTIVE(16) }
