package componentsupport

// Implemented by the caller; TaggedDispatcher(host) emits it as a flow.
interface ComponentHost
