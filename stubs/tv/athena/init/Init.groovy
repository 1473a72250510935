// Stand-in for the runtime class Init of the library tv.athena.init, which is not served: it keeps
// the application and the registered tasks, and startInit runs each task that is a Runnable, in order.
package tv.athena.init

class Init {
    Object application
    List<Object> tasks = new ArrayList<>()

    Init(Object application) {
        this.application = application
    }

    void registerInitTask(Object task) {
        tasks.add(task)
    }

    void startInit() {
        tasks.each { if (it instanceof Runnable) it.run() }
    }
}
