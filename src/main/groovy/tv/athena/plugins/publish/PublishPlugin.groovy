/*
 * Publishes an Android library or a Java library to a Maven repository as an implementation
 * artifact and, optionally, an "-api" artifact built from header files (.api/.kpi) kept in a
 * custom "header" source set. apply registers the apiPublish extension, the header source set, the
 * repository and the task wiring at once, and it waits for afterEvaluate to create publications,
 * because the groupId, artifactId and flags are set only by the build script. While the build
 * runs, ApiSrcTask scans the header files into the shared headerClasses and headerPackages fields.
 * preReleaseBuild copies the headers as .java/.kt files into api/src, which is compiled with the
 * module. After the release javac task, the matching compiled classes are moved into api/classes
 * for ApiJarTask. POM dependency lists are written by hand through withXml, and the api folder in
 * the project directory is deleted after a successful publish.
 */
package tv.athena.plugins.publish

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.regex.Pattern

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExcludeRule
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.internal.artifacts.dependencies.DefaultSelfResolvingDependency
import org.gradle.api.internal.file.FileResolver
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.publish.maven.MavenPom
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.XmlProvider
import org.gradle.api.file.FileCopyDetails
import org.gradle.internal.os.OperatingSystem

import com.android.build.gradle.api.BaseVariant

import tv.athena.plugin.constants.DependencyConstant
import tv.athena.plugin.extension.AthenaExtension
import tv.athena.plugin.extension.PublishExtension
import tv.athena.plugin.sourceDirectorySet.HeaderSourceDirectorySet
import tv.athena.plugin.util.ApiUtils
import tv.athena.plugin.util.ApplyRelyToService
import tv.athena.plugin.util.CommonUtils
import tv.athena.plugin.util.RepositoriesUtils

/**
 * Gradle creates the plugin with an injected FileResolver. Its two collection fields carry state
 * from ApiSrcTask's configuration to copyApiClass, which runs after compileReleaseJavaWithJavac,
 * so both must run within the same build.
 */
class PublishPlugin implements Plugin<Project> {
    /**
     * Handed to HeaderSourceDirectorySet so that header source directories resolve the way other
     * source directories do.
     */
    private final FileResolver fileResolver

    /**
     * 需要写入pom的依赖所在的configurationName
     */
    private final def publishConfigurationNames = ["releaseCompile", JavaPlugin.COMPILE_CONFIGURATION_NAME,
                                                   JavaPlugin.API_CONFIGURATION_NAME,
                                                   JavaPlugin.IMPLEMENTATION_CONFIGURATION_NAME]

    /**
     * Regex strings, one per header file found by ApiSrcTask, each matching a top-level class and
     * its nested classes; copyApiClass tests compiled class names against them.
     */
    List headerClasses = new ArrayList()
    /**
     * Package paths, separator-delimited and relative to a header source directory, taken from the
     * shallowest header files in each directory.
     */
    Set headerPackages = new HashSet()

    /**
     * Gradle supplies the FileResolver when it instantiates the plugin.
     */
    @Inject
    PublishPlugin(FileResolver fileResolver) {
        this.fileResolver = fileResolver
    }

    /**
     * The extension is created before the library check so that an apiPublish block in any
     * project's build script still resolves; in a project that is not a library the plugin only
     * logs an error and adds nothing else.
     */
    @Override
    void apply(Project project) {
        //创建apiPublish扩展
        project.extensions.create('apiPublish', PublishExtension)
        project.extensions.create('athena', AthenaExtension)
        //只开放给Android Library和Java Library使用
        if (!CommonUtils.isAndroidLibrary(project) && !CommonUtils.isJavaLibrary(project)) {
            project.logger.error("it must be apply plugin: \"architecture-publish\" in android Library or Java Library")
            return
        }

        //添加自定义sourceSet
        CommonUtils.getSourceSets(project).all { sourceSet ->
            if (sourceSet.name == SourceSet.MAIN_SOURCE_SET_NAME) {
                // Only the main source set gets the "header" extension, and ApiSrcTask reads
                // sourceSets.main.header.srcDirs, so it depends on this registration.
                sourceSet.extensions.create("header", HeaderSourceDirectorySet, project, sourceSet.name, fileResolver)
            }
        }

        // maven-publish must be applied here because configurePublishing and configureTasks refer
        // to project.publishing, publish and publishToMavenLocal right after.
        project.apply(plugin: 'maven-publish')

        //配置发布库
        configurePublishing(project)
        //配置任务
        configureTasks(project)
        // 项目配置完毕后执行
        project.afterEvaluate {
            //添加自定义MavenPublication
            configurePublications(project)
        }
    }

    /**
     * 配置发布仓库
     */
    def configurePublishing(Project project) {
        // One Maven repository; the credentials and the choice between the release and snapshot
        // URL are fixed at configuration time from RepositoriesUtils.
        project.publishing {
            repositories {
                maven {
                    credentials {
                        username = RepositoriesUtils.getRepositoryUsername(project)
                        password = RepositoriesUtils.getRepositoryPassword(project)
                    }
                    // For example, isReleaseBuild true selects getReleaseRepositoryUrl; otherwise
                    // every publication goes to the snapshot URL.
                    url RepositoriesUtils.isReleaseBuild(project) ?
                            RepositoriesUtils.getReleaseRepositoryUrl(project) : RepositoriesUtils.getSnapshotRepositoryUrl(project)
                }
            }
        }
    }

    /**
     * 配置任务
     */
    def configureTasks(Project project) {
        // An Android library publishes the release aar from assembleRelease; a Java library
        // publishes the jar from build.
        if (CommonUtils.isAndroidLibrary(project)) {
            //发布release aar包
            project.publish.dependsOn("assembleRelease")
            project.publishToMavenLocal.dependsOn("assembleRelease")

            // The per-publication tasks are created by maven-publish only after the "api" and
            // "maven" publications exist (in afterEvaluate), so they are caught by name when
            // added; their names join the publication name with the default repository name
            // "maven".
            project.tasks.whenTaskAdded { task ->
                if (task.name == "publishApiPublicationToMavenRepository") {
                    task.dependsOn("assembleRelease")
                }

                if (task.name == "publishMavenPublicationToMavenRepository") {
                    task.dependsOn("assembleRelease")
                }
            }
        } else {
            //发布Java Library
            project.publish.dependsOn(project.build)
            project.publishToMavenLocal.dependsOn(project.build)

            project.tasks.whenTaskAdded { task ->
                if (task.name == "publishApiPublicationToMavenRepository") {
                    task.dependsOn(project.build)
                }

                if (task.name == "publishMavenPublicationToMavenRepository") {
                    task.dependsOn(project.build)
                }
            }
        }

        // 发布成功后删除api目录
        project.publish.doLast {
            File apiDir = getApiJarTaskTmp(project)
            if (apiDir.exists()) {
                // deleteDir returns whether the removal succeeded, and that boolean is what gets
                // printed.
                println("----delete publish api folder ${apiDir.deleteDir()}----")
            }
        }
        // 本地发布成功后删除api目录
        project.publishToMavenLocal.doLast {
            File apiDir = getApiJarTaskTmp(project)
            if (apiDir.exists()) {
                println("----delete publishing api folder ${apiDir.deleteDir()}----")
            }
        }

        // This listener sees every task that is added after this point, including tasks the
        // Android plugin creates later in configuration.
        project.tasks.whenTaskAdded { task ->
            if (task.name == "extractReleaseAnnotations" || task.name == "extractDebugAnnotations") {
                // Annotation extraction is never treated as up to date, so it reruns on every
                // build.
                task.outputs.upToDateWhen { return false }
            }
            // The API hooks below are attached only when groupId and artifactId are non-empty at
            // the moment each task is added.
            if (!checkNeedPublish(project)) {
                return
            }
            // ApiSrcTask's work sits in its configuration closure, so it runs as soon as the task
            // is created, at this point in configuration; the header copy waits until
            // preReleaseBuild runs, before the release compile reads api/src.
            if (task.name == "preReleaseBuild") {
                createApiSrcTask(project).dependsOn(task)
                task.doFirst {
                    copyApi(project)
                }
            }

            // Runs after release javac has compiled the renamed headers together with the module,
            // so the API classes exist to be moved into api/classes.
            if (task.name == 'compileReleaseJavaWithJavac') {
                task.doLast {
                    println(">>${project.name} >>architecture-publish start copy ApiClass<<")
                    copyApiClass(project)
                }
            }
        }
    }

    /**
     * 配置自定义MavenPublication
     */
    def configurePublications(Project project) {
        // Without both coordinates no publication is created, and the log message shows the
        // required extension block.
        if (!checkNeedPublish(project)) {
            project.logger.error("${project.name} module will not publishing, it mush be configure apiPublish in build.script like this\n" +
                    "apiPublish{\n" +
                    "   groupId = \"tv.athena\"\n" +
                    "   artifactId = \"klog\"\n" +
                    "   publishApi = true\n" +
                    "   publishImpl = true\n" +
                    "}")
            return
        }
        PublishExtension publishExtension = project.apiPublish

        // The implementation artifact is the expected file name, not a task output; for a Java
        // project "foo" at version 1.0 this gives build/libs/foo-1.0.jar. The file must exist
        // before the publish task runs, which the dependsOn wiring in configureTasks provides.
        def outputFilePath = CommonUtils.isAndroidLibrary(project) ? "${project.buildDir}/outputs/aar/${project.name}-release.aar" : "${project.buildDir}/libs/${project.name}-${project.version}.jar"
        int apiId = 0
        // The "api" publication is named so that its publish task matches the name configureTasks
        // waits for.
        if (publishExtension.publishApi) {
            println(">>------${project.name} module will publish ${publishExtension.groupId}:${publishExtension.artifactId}-api:${project.version}------<<")
            project.publishing {
                publications {
                    api(MavenPublication) {
                        groupId publishExtension.groupId
                        //增加-api后缀，用于发布api到maven
                        artifactId publishExtension.artifactId + "-api"
                        // Both artifacts are Jar tasks, so Gradle publishes their archives and
                        // builds them first; ApiJarTask in turn waits for release javac.
                        artifact createApiClassJarTask(project)
                        artifact createApiSourcesJarTask(project)

                        // true makes the POM list only the COMPILE_JOINTLY dependencies.
                        configureMavenPom(pom, project, true)
                    }
                }
            }

            // ApplyRelyToService is consulted only when the API artifact is published.
            if (publishExtension.applyToService) {
                apiId = ApplyRelyToService.release_api(publishExtension, project)
            }
        }
        // Named "maven" to match the publishMavenPublicationToMavenRepository hook in
        // configureTasks.
        if (publishExtension.publishImpl) {
            println(">>------${project.name} module will publish ${publishExtension.groupId}:${publishExtension.artifactId}:${project.version}------<<")
            project.publishing {
                publications {
                    maven(MavenPublication) {
                        groupId publishExtension.groupId
                        artifactId publishExtension.artifactId
                        artifact outputFilePath
                        // The sources jar comes from the module's own main Java sources, not from
                        // the generated api/src.
                        artifact createAndroidSourcesJarTask(project)
                        configureMavenPom(pom, project, false)
                    }
                }
            }
        }

        // 发布libJars中配置的本地库
        if (publishExtension.libJars != null && publishExtension.libJars.size() > 0) {
            // Configurations that are absent in this project type (for example releaseCompile in a
            // Java library) are skipped. A jar that inheritance shows in several of them is
            // published once.
            Set publishedJars = new HashSet()
            publishConfigurationNames.each { configurationName ->
                if (!project.configurations.names.contains(configurationName)) {
                    return
                }
                // allDependencies.all also fires for dependencies added later, not only the ones
                // present now.
                project.configurations[configurationName].allDependencies.all { d ->
                    if (d instanceof DefaultSelfResolvingDependency) {
                        //解析本地库依赖
                        d.resolve().each { jar ->
                            //只发布libJars中配置了版本的库
                            String version = null
                            // libJars holds pairs of a jar file name (left) and a version (right);
                            // only a pair with a matching name and a non-empty version passes, and
                            // the assignment inside the closure leaves that pair's version in
                            // version. For example, pair ("util.jar", "1.2") and jar util.jar pass
                            // with version 1.2.
                            if (publishExtension.libJars.any { pair -> ((pair.left == jar.name) & ((version = pair.right) != '')) } && publishedJars.add(jar.name)) {
                                //去掉后缀
                                def jarName = jar.name.replace('.jar', '').replace('.aar', '')
                                //发布
                                project.publishing {
                                    publications {
                                        "${jarName}"(MavenPublication) {
                                            groupId publishExtension.groupId
                                            artifactId jarName
                                            setVersion "${version}"
                                            artifact jar.absolutePath
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * 配置发布公用配置部分
     */
    def configureMavenPom(MavenPom pom, Project project, boolean api) {
        // withXml runs when the POM is generated, after configuration, so every dependency
        // declared by then is seen; a new dependencies element is appended under the project node.
        pom.withXml { XmlProvider xmlProvider ->
            def dependenciesNode = xmlProvider.asNode().appendNode('dependencies')
            if (api) {
                // The API POM depends only on what the API jar is compiled against jointly; the
                // return below ends the closure before any implementation dependencies are added.
                project.configurations[DependencyConstant.COMPILE_JOINTLY].allDependencies.all { d ->
                    addAthenaDependencyPomNode(dependenciesNode, d, DependencyConstant.COMPILE_JOINTLY)
                }
                return
            }

            //添加api的依赖
            if (project.apiPublish.publishApi) {
                // The implementation POM depends on its own -api artifact, because the API classes
                // are removed from the implementation classes.
                addApiNode(dependenciesNode, project)
            }

            //记录已处理的依赖，避免重复写入pom
            Set dependencySet = new HashSet()
            // Each coordinate is recorded as group:name:version so the generic pass below does not
            // write it a second time.
            project.configurations[DependencyConstant.COMPILE_ORIGIN].allDependencies.all { d ->
                dependencySet.add("${d.group}:${d.name}:${d.version}")
                addAthenaDependencyPomNode(dependenciesNode, d, DependencyConstant.COMPILE_ORIGIN)
            }
            // COMPILE_ORIGIN_ONLY dependencies are recorded but not written, which keeps them out
            // of the POM even if they also appear in a standard configuration.
            project.configurations[DependencyConstant.COMPILE_ORIGIN_ONLY].allDependencies.all { d ->
                dependencySet.add("${d.group}:${d.name}:${d.version}")
            }

            //添加apiJointlyCompile
            project.configurations[DependencyConstant.COMPILE_JOINTLY].allDependencies.all { d ->
                dependencySet.add("${d.group}:${d.name}:${d.version}")
                addAthenaDependencyPomNode(dependenciesNode, d, DependencyConstant.COMPILE_JOINTLY)
            }
            // Same as COMPILE_ORIGIN_ONLY: marked as seen so the generic pass leaves it out.
            project.configurations[DependencyConstant.COMPILE_JOINTLY_ONLY].allDependencies.all { d ->
                dependencySet.add("${d.group}:${d.name}:${d.version}")
            }

            //添加其余配置中的依赖
            publishConfigurationNames.each { configurationName ->
                if (!project.configurations.names.contains(configurationName)) {
                    return
                }
                // Remaining dependencies from releaseCompile, compile, api and implementation.
                project.configurations[configurationName].allDependencies.all { d ->
                    //本地库依赖
                    if (d instanceof DefaultSelfResolvingDependency) {
                        //解析本地库依赖
                        d.resolve().each { jar ->
                            //只添加libJars中配置了版本的库
                            String version = ''
                            // A local jar is listed only when libJars gives it a version, under
                            // the extension's groupId and with the extension removed, so it
                            // matches the publication created in configurePublications.
                            if (project.apiPublish.libJars.any { pair -> ((pair.left == jar.name) & ((version = pair.right) != '')) } && dependencySet.add(jar.name)) {
                                // Returning from the each closure only moves on to the next
                                // resolved file.
                                return addPomNode(dependenciesNode, project.apiPublish.groupId, jar.name.replace('.jar', '').replace('.aar', ''), version, null)
                            }
                        }
                        // Local file dependencies never reach the coordinate-based path below.
                        return
                    }
                    // Skips entries without a group (local files and other group-less
                    // dependencies), the API library ApiUtils names, and coordinates already
                    // written or marked above.
                    if (d.group != null
                            && (d.name != null && d.name != ApiUtils.getApiLibraryName(project.name))
                            && !dependencySet.contains("${d.group}:${d.name}:${d.version}")) {
                        println("----configurationName:${configurationName},group:${d.group},name:${d.name},version:${d.version}--------------")
                        dependencySet.add("${d.group}:${d.name}:${d.version}")
                        addPomNode(dependenciesNode, d.group, d.name, d.version, d.excludeRules)
                    }
                }
            }
        }
    }

    /**
     * Writes one dependency and logs whether it is a project dependency.
     */
    def addAthenaDependencyPomNode(Node dependenciesNode, Dependency dependency, String configurationName) {
        println("----configurationName(athena):${configurationName},group:${dependency.group},name:${dependency.name},version:${dependency.version},projectDependency:${dependency instanceof DefaultProjectDependency}--------------")
        // 依赖项目的API_TARGET配置时，使用'name-api'的形式发布
        if (dependency instanceof DefaultProjectDependency
                && DependencyConstant.API_TARGET.equalsIgnoreCase(dependency.getTargetConfiguration())) {
            // A project dependency that targets the API_TARGET configuration (case-insensitive) is
            // written as that project's published API artifact; project ":net" becomes artifactId
            // "net-api".
            addPomNode(dependenciesNode, dependency.group, dependency.name + "-api", dependency.version, dependency.excludeRules)
        } else {
            addPomNode(dependenciesNode, dependency.group, dependency.name, dependency.version, dependency.excludeRules)
        }
    }

    /**
     * No scope element is written, so Maven treats each entry as compile scope; exclusions are
     * written only when rules exist, one exclusion per rule using its group and module.
     */
    def addPomNode(Node dependenciesNode, String group, String name, String version, Set<ExcludeRule> excludeRules) {
        def dependencyNode = dependenciesNode.appendNode('dependency')
        dependencyNode.appendNode('groupId', group)
        dependencyNode.appendNode('artifactId', name)
        dependencyNode.appendNode('version', version)
        if (excludeRules != null && excludeRules.size() > 0) {
            def exclusionsNode = dependencyNode.appendNode('exclusions')
            excludeRules.each { ExcludeRule excludeRule ->
                def exclusionNode = exclusionsNode.appendNode('exclusion')
                exclusionNode.appendNode('groupId', excludeRule.group)
                exclusionNode.appendNode('artifactId', excludeRule.module)
            }
        }
    }

    /**
     * Points at the -api publication with this project's version, the version that publication
     * uses by default.
     */
    def addApiNode(Node dependenciesNode, Project project) {
        def dependencyNode = dependenciesNode.appendNode('dependency')
        dependencyNode.appendNode('groupId', project.apiPublish.groupId)
        dependencyNode.appendNode('artifactId', project.apiPublish.artifactId + "-api")
        dependencyNode.appendNode('version', project.version)
    }

    //创建打包API(源码)的任务
    def createApiSourcesJarTask(Project project) {
        // Packs the generated api/src into the API sources jar.
        return project.tasks.create("ApiSourcesJarTask", Jar.class) { Jar jar ->
            jar.classifier = "sources"
            jar.from getApiJarTaskSourceDir(project)
        }
    }

    // 创建打包源码的任务
    def createAndroidSourcesJarTask(Project project) {
        // An Android library uses the main source set's source files, while a Java library adds
        // its whole source directories.
        return project.tasks.create("AndroidSourcesJarTask", Jar.class) { Jar jar ->
            jar.classifier = "sources"
            if (CommonUtils.isAndroidLibrary(project)) {
                // The files come from the main source set only, so variant-specific sources are
                // left out.
                jar.from(project.android.sourceSets.main.java.sourceFiles)
            } else {
                jar.from(project.sourceSets.main.java.getSrcDirs())
            }
        }
    }

    // 创建打包API class的任务
    def createApiClassJarTask(Project project) {
        // Produces build/outputs/api/<project>-api.jar from api/classes.
        Task apiJarTask = project.tasks.create("ApiJarTask", Jar) { Jar jar ->
            jar.archiveName "${project.getName()}-api.jar"
            from getApiJarTaskClassDir(project)
            jar.destinationDir new File(project.buildDir.absolutePath + File.separator + "outputs" + File.separator + "api")
        }
        // copyApiClass fills api/classes in a doLast of this javac task, so the jar must wait for
        // it.
        apiJarTask.dependsOn("compileReleaseJavaWithJavac")
        return apiJarTask
    }

    /**
     * Copies the header files into api/src and renames them, for example header/com/x/Foo.api to
     * api/src/com/x/Foo.java and .kpi to .kt.
     */
    def copyApi(Project project) {
        println(">>${project.name} >>PublishPlugin start copyApi---------")
        // 特殊类型文件拷贝到打包源码的目录
        def destSrcDir = getApiJarTaskSourceDir(project).absolutePath
        Set headerSrcDirs = CommonUtils.getHeaderSrcDirs(project)
        println(">>${project.name} >>header srcDirs: ${headerSrcDirs}")
        for (File srcDir in headerSrcDirs) {
            project.copy {
                from srcDir
                include "**/*.api", "**/*.kpi"
                rename ".api", ".java"
                rename ".kpi", ".kt"
                into destSrcDir
            }
        }
        // Removes directories left empty by the include filter.
        CommonUtils.deleteEmptyDir(new File(destSrcDir))
        println(">>${project.name} >>PublishPlugin finish copyApi---------")
    }

    /**
     * Everything in this closure runs when the task is created, during configuration, and not when
     * the task executes.
     */
    def createApiSrcTask(Project project) {
        return project.tasks.create("ApiSrcTask") { Task task ->
            //先删除api目录
            File apiFile = getApiJarTaskTmp(project)
            // Clears output from an earlier build that publish did not delete.
            if (apiFile.exists()){
                apiFile.deleteDir()
            }
            // 特殊类型文件拷贝到打包源码的目录
            def destSrcDir = getApiJarTaskSourceDir(project).absolutePath
            Set headerSrcDirs = null
            if (project.hasProperty("android")) {
                // Adding api/src to the Java source directories makes the renamed headers compile
                // into the module's normal class output.
                project.android.sourceSets.main.java.srcDirs = project.android.sourceSets.main.java.srcDirs + destSrcDir
                headerSrcDirs = project.android.sourceSets.main.header.srcDirs
            } else {
                project.sourceSets.main.java.srcDirs = project.sourceSets.main.java.srcDirs + destSrcDir
                headerSrcDirs = project.sourceSets.main.header.srcDirs
            }
            Map apiMap = new HashMap()
            headerSrcDirs.each { File srcDir ->
                List apiList = new ArrayList()
                Files.walkFileTree(Paths.get(srcDir.absolutePath), new SimpleFileVisitor<Path>() {
                    @Override
                    FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.toString().endsWith(".api") || file.toString().endsWith(".kpi")) {
                            // The simple name is the last dot-separated segment of the name that
                            // ApiUtils.getApiName returns for mode 0.
                            String canonicalName = ApiUtils.getApiName(0, file.toString())
                            String simpleName = canonicalName.substring(canonicalName.lastIndexOf(".") + 1)
                            //匹配该类以及它的内部类
                            String regEx = "^" + simpleName + "\$|^" + simpleName + "\\\${1}" + "[a-zA-Z0-9]+"
                            headerClasses.add(regEx)
                            // Records the header's path relative to its source directory, in
                            // file-separator form, for the package calculation below.
                            apiList.add(ApiUtils.getApiName(1, file.toString().replace(srcDir.absolutePath, "")).replace(".", File.separator))
                        }
                        return super.visitFile(file, attrs)
                    }
                })
                apiMap.put(srcDir.absolutePath, apiList)
            }

            // split takes a regex, so on Windows the separator must be an escaped backslash; a
            // bare "\" would not be a valid pattern.
            String separator = OperatingSystem.current().isWindows() ? "\\\\" : File.separator
            if (apiMap.size() > 0) {
                apiMap.values().each { s ->
                    if (s.size() > 0) {
                        //按路径层级从浅到深排序，取最浅层级的包名
                        List sortedList = s.toSorted(new Comparator<String>() {
                            int compare(String first, String second) {
                                return first.split(separator).length - second.split(separator).length
                            }
                        })
                        int minLength = sortedList.get(0).split(separator).length
                        // The package is the path up to the last separator: from com/a/Foo and
                        // com/a/b/Bar, com/a/Foo is shallowest and com/a is added.
                        headerPackages.add(sortedList.get(0).substring(0, sortedList.get(0).lastIndexOf(File.separator)))

                        // Further entries of the same depth add their packages too; since the list
                        // is sorted, the first deeper entry ends the loop.
                        if (sortedList.size() > 1) {
                            for (int i = 1; i < sortedList.size(); i++) {
                                if (sortedList.get(i).split(separator).length == minLength) {
                                    headerPackages.add(sortedList.get(i).substring(0, sortedList.get(i).lastIndexOf(File.separator)))
                                } else {
                                    break
                                }
                            }
                        }
                    }
                }
            }
            println("---------module ${project.name} header api PackageNams is------------${headerPackages}")
        }
    }

    /**
     * Moves compiled API classes out of the release compile output into api/classes, so the API
     * jar gets them and the implementation artifact does not.
     */
    def copyApiClass(Project project) {
        // API class的目标目录
        def destClassDir = getApiJarTaskClassDir(project).absolutePath
        // 仅发布release版本的class文件
        String[] classes = new String[2]
        // Slot 0 holds the Java class output and slot 1 the Kotlin class output; when no Kotlin
        // compile task exists the conventional Kotlin output path is used.
        if (CommonUtils.isAndroidLibrary(project)) {
            project.android.getLibraryVariants().each { BaseVariant variant ->
                if (variant.name == "release") {
                    classes[0] = variant.javaCompile.destinationDir.absolutePath
                }
            }

            Task kotlinCompileTask = project.tasks.findByName("compileReleaseKotlin")
            println("--------kotlinCompileTask-----${kotlinCompileTask?.destinationDir}")
            classes[1] = kotlinCompileTask != null ?
                    kotlinCompileTask.destinationDir.absolutePath :
                    project.buildDir.absolutePath + File.separator + "tmp" + File.separator +
                            "kotlin-classes" + File.separator + "release"
        } else {
            classes[0] = project.sourceSets.main.java.getOutputDir().absolutePath
            Task kotlinCompileTask = project.tasks.findByName("compileKotlin")
            println("--------kotlinCompileTask-----${kotlinCompileTask?.destinationDir}")
            classes[1] = kotlinCompileTask != null ?
                    kotlinCompileTask.destinationDir.absolutePath :
                    project.buildDir.absolutePath + File.separator + "classes" + File.separator +
                            "kotlin" + File.separator + "main"
        }

        // api过滤按照package处理
        headerPackages.clear()
        if (headerPackages != null && headerPackages.size() > 0) {
            println("-----------------api class filter use packageName -------------------------")
            for (String classesDir in classes) {
                project.copy {
                    from classesDir
                    eachFile { FileCopyDetails fileCopyDetails ->
                        Boolean needExclude = true
                        headerPackages.each { String packageName ->
                            if (fileCopyDetails.path.contains(packageName)) {
                                needExclude = false
                                return false
                            }
                        }
                        if (needExclude) {
                            fileCopyDetails.exclude()
                        }
                    }
                    into destClassDir
                }

                headerPackages.each { packageName ->
                    project.delete {
                        println("delete api class in directory: " + classesDir + File.separator + packageName)
                        delete classesDir + File.separator + packageName
                    }
                }
            }
        } else if (headerClasses.size() > 0) {
            println("-----------------api class filter use class pattern -------------------------")
            List apiClasses = []
            for (String classesDir in classes) {
                project.copy {
                    from classesDir
                    eachFile { FileCopyDetails fileCopyDetails ->
                        Boolean needExclude = true
                        headerClasses.each { String regEx ->
                            def className = fileCopyDetails.name.substring(0, fileCopyDetails.name.lastIndexOf("."))
                            Pattern pattern = Pattern.compile(regEx)
                            // Groovy treats a Matcher as true when find() succeeds, so a name that
                            // starts with Foo$ followed by letters or digits matches.
                            if (pattern.matcher(className)) {
                                println("${className} need copy, the pattern is ${regEx}")
                                needExclude = false
                                return false
                            }
                        }
                        if (needExclude) {
                            fileCopyDetails.exclude()
                        } else {
                            // The copy's relative path is added to the source class directory to
                            // give the absolute path of the original to delete.
                            apiClasses.add("${classesDir}${File.separator}${fileCopyDetails.path}")
                        }
                    }
                    into destClassDir
                }
            }

            apiClasses.each {
                println("need delete class : ${it}")
                project.delete(it)
            }

            // Removes package directories left empty after the deletions.
            for (String classesDir in classes) {
                CommonUtils.deleteEmptyDir(new File(classesDir))
            }
        }
        // Removes any empty directories the filtered copy left in api/classes.
        CommonUtils.deleteEmptyDir(new File(destClassDir))
    }

    /**
     * Both coordinates must differ from the empty string; every API hook and publication depends
     * on this check.
     */
    private boolean checkNeedPublish(Project project) {
        return project.apiPublish.groupId != '' && project.apiPublish.artifactId != ''
    }

    /**
     * api临时目录
     */
    private File getApiJarTaskTmp(Project project) {
        // A scratch folder under the project directory, outside buildDir, so a normal clean leaves
        // it; it is removed after publish or when ApiSrcTask is next created.
        return new File(project.projectDir.absolutePath + File.separator + "api")
    }

    /**
     * 自动生成API源码用于打包
     */
    private File getApiJarTaskSourceDir(Project project) {
        // Target of copyApi and an extra Java source directory for the main source set.
        return new File(project.projectDir.absolutePath + File.separator + "api" + File.separator + "src")
    }

    /**
     * Target of copyApiClass and the input of ApiJarTask.
     */
    private File getApiJarTaskClassDir(Project project) {
        return new File(project.projectDir.absolutePath + File.separator + "api" + File.separator + "classes")
    }
}
