/*
 * Wires an Android or Java library module into Maven publishing. On apply it registers the
 * apiPublish extension and stops with an error unless the module is a library. Otherwise it gives
 * the main source set a header directory set, applies maven and maven-publish, sets up the remote
 * repository and makes the publish tasks wait for the build. After evaluation it picks the
 * settings: a "-api" module uses those of its sibling implementation module. It then declares the
 * publication with a hand-built POM dependency list, republishes the listed third-party jars and
 * adds a local uploadArchives repository.
 */
package tv.athena.plugins.publish

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.XmlProvider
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

import tv.athena.plugin.extension.PublishExtension
import tv.athena.plugin.sourceDirectorySet.HeaderSourceDirectorySet
import tv.athena.plugin.util.ApiUtils
import tv.athena.plugin.util.CommonUtils
import tv.athena.plugin.util.RepositoriesUtils

/**
 * One instance is created by Gradle through injection and applied to each project that uses the
 * plugin.
 */
class PublicationPlugin implements Plugin<Project> {

    /**
     * Kept only to be passed on to the HeaderSourceDirectorySet created for the main source set.
     */
    private final FileResolver fileResolver

    @Inject
    PublicationPlugin(final FileResolver fileResolver) {
        this.fileResolver = fileResolver
    }

    @Override
    void apply(Project project) {

        // Created before the library check, so a build script that configures apiPublish still
        // evaluates when the plugin then returns early.
        project.extensions.create('apiPublish', PublishExtension)

        if (!CommonUtils.isAndroidLibrary(project) && !CommonUtils.isJavaLibrary(project)) {
            project.logger.error('it must be apply plugin: "architecture-publish" in android Library or Java Library')
            return
        }

        // all runs for source sets that already exist and for ones added later, so main gets its
        // header extension whenever it appears.
        CommonUtils.getSourceSets(project).all { sourceSet ->
            if (sourceSet.name == SourceSet.MAIN_SOURCE_SET_NAME) {
                return sourceSet.extensions.create('header', HeaderSourceDirectorySet, project, sourceSet.name, fileResolver)
            }
        }

        // maven supplies the uploadArchives task used in configureUploadArchivesTask, and
        // maven-publish supplies the publishing block and the publish and publishToMavenLocal
        // tasks used right below.
        project.apply plugin: 'maven'
        project.apply plugin: 'maven-publish'

        configureRepositories(project)

        configurePublishTasks(project)

        // Values set in the apiPublish block are only readable once the build script has run, so
        // publication setup is deferred until then.
        project.afterEvaluate {
            PublishExtension publishExtension = null
            // An api module reads its settings from the project named without "-api". For example,
            // ":klog-api" uses ":klog".apiPublish, so that project must exist and apply this
            // plugin.
            if (ApiUtils.isApiLibrary(project.name)) {
                publishExtension = project.findProject(":${project.name.replace("-api", "")}").apiPublish
            } else {
                publishExtension = project.apiPublish
            }
            System.out.println(">>----${project.name} publish configure----<<")
            System.out.println("groupId: ${publishExtension.groupId}")
            System.out.println("artifactId: ${publishExtension.artifactId}")
            System.out.println("publishApi: ${publishExtension.publishApi}")
            System.out.println("publishImpl: ${publishExtension.publishImpl}")
            System.out.println("libJars: ${publishExtension.libJars}")
            System.out.println(">>---------------end-----------------------<<")

            configurePublications(project, publishExtension)

            configureUploadArchivesTask(project, publishExtension)
        }
    }

    /**
     * Declares one remote Maven repository for publishing. RepositoriesUtils supplies the
     * credentials and decides whether the release or the snapshot URL is used.
     */
    def configureRepositories(Project project) {
        project.publishing {
            repositories {
                maven {
                    credentials {
                        username = RepositoriesUtils.getRepositoryUsername(project)
                        password = RepositoriesUtils.getRepositoryPassword(project)
                    }
                    if (RepositoriesUtils.isReleaseBuild(project)) {
                        url RepositoriesUtils.getReleaseRepositoryUrl(project)
                    } else {
                        url RepositoriesUtils.getSnapshotRepositoryUrl(project)
                    }
                }
            }
        }
    }

    /**
     * The publications point at file paths in the build outputs rather than at task outputs, so
     * the publish tasks are given explicit dependencies on the build.
     */
    def configurePublishTasks(Project project) {
        def buildTask = null
        // Android libraries depend on assembleRelease because the publication takes the
        // -release.aar. Java libraries depend on build, which writes the jar under build/libs.
        if (CommonUtils.isAndroidLibrary(project)) {
            buildTask = 'assembleRelease'
        } else {
            buildTask = project.build
        }

        project.publish.dependsOn(buildTask)
        project.publishToMavenLocal.dependsOn(buildTask)


        // maven-publish creates the per-publication tasks only later, so they are caught as they
        // are added and given the same build dependency.
        project.tasks.whenTaskAdded { Task task ->
            if (task.name == 'publishMavenPublicationToMavenRepository') {
                task.dependsOn(buildTask)
            }

            if (task.name == 'publishMavenPublicationToMavenLocal') {
                task.dependsOn(buildTask)
            }
        }

        // Annotation extraction is never considered up to date, so it runs again on every build.
        project.tasks.whenTaskAdded { task ->
            if (task.name == 'extractReleaseAnnotations' || task.name == 'extractDebugAnnotations') {
                task.outputs.upToDateWhen { false }
            }
        }
    }

    /**
     * Points the legacy uploadArchives task at a file repository under <rootDir>/repo. The
     * artifactId here is always the project name, not the custom artifactId.
     */
    def configureUploadArchivesTask(Project project, PublishExtension publishExtension) {

        // An api module publishes only when publishApi is set, and any other module only when
        // publishImpl is set.
        if ((publishExtension.publishApi && ApiUtils.isApiLibrary(project.name))
                || (publishExtension.publishImpl && !ApiUtils.isApiLibrary(project.name))) {
            project.uploadArchives {
                repositories {
                    mavenDeployer {
                        repository(url: project.uri("${project.rootDir.absolutePath}${File.separator}repo"))
                        pom.groupId = publishExtension.groupId
                        pom.artifactId = project.name
                        pom.version = project.version
                    }
                }
            }
        }
    }


    def configurePublications(Project project, PublishExtension publishExtension) {
        if (!checkNeedPublish(publishExtension)) {
            project.logger.error("${project.name} module will not publishing, it mush be configure apiPublish in build.script like this\n" +
                    "apiPublish{\n" +
                    "   groupId = \"tv.athena\"\n" +
                    "   artifactId = \"klog\"\n" +
                    "   publishApi = true\n" +
                    "   publishImpl = true\n" +
                    "}")
            return
        }

        // The path must match what the build task produces. For example, an Android module klog
        // gives build/outputs/aar/klog-release.aar, and a Java module klog at version 1.0 gives
        // build/libs/klog-1.0.jar.
        String outputFilePath
        if (CommonUtils.isAndroidLibrary(project)) {
            outputFilePath = "${project.buildDir}/outputs/aar/${project.name}-release.aar"
        } else {
            outputFilePath = "${project.buildDir}/libs/${project.name}-${project.version}.jar"
        }

        if ((publishExtension.publishApi && ApiUtils.isApiLibrary(project.name))
                || (publishExtension.publishImpl && !ApiUtils.isApiLibrary(project.name))) {
            // 自定义了artifactId
            String artifact_Id = project.name
            // A custom artifactId is used as is for the implementation module and passed through
            // ApiUtils.getApiLibraryName for the api module. Without one, the project name is
            // used.
            if(CommonUtils.isNotEmpty(publishExtension.artifactId) && ApiUtils.isApiLibrary(project.name)) {
                artifact_Id = ApiUtils.getApiLibraryName(publishExtension.artifactId)
            } else if(CommonUtils.isNotEmpty(publishExtension.artifactId) && !ApiUtils.isApiLibrary(project.name)) {
                artifact_Id = publishExtension.artifactId
            }

            println(">>------${project.name} module will publish ${publishExtension.groupId}:${artifact_Id}:${project.version}------<<")

            project.publishing {
                publications {
                    // The publication is named maven, which yields the
                    // publishMavenPublicationToMavenRepository and ...ToMavenLocal task names
                    // hooked earlier. Its version is left at the project version.
                    maven(MavenPublication) {
                        groupId publishExtension.groupId
                        artifactId artifact_Id
                        artifact(outputFilePath)
                        // This creates the task named AndroidSourcesJarTask and attaches its jar
                        // with the sources classifier.
                        artifact(createAndroidSourcesJarTask(project))
                        configureMavenPom(pom, project, ApiUtils.isApiLibrary(project.name))
                    }
                }
            }
        }


        // 重新发布第三方库
        if (!ApiUtils.isApiLibrary(project.name) && publishExtension.libJars != null && publishExtension.libJars.size() > 0) {
            // Only implementation modules do this. Each file dependency in the listed
            // configurations whose file name appears in libJars gets its own publication, once,
            // even when inheritance shows it in several of them.
            Set publishedJars = new HashSet()
            publishConfigurationNames.each { configurationName ->
                if (!project.configurations.names.contains(configurationName)) {
                    return
                }
                project.configurations[configurationName].allDependencies.all { dependency ->
                    // 处理依赖的第三方Jar
                    if (dependency instanceof DefaultSelfResolvingDependency) {
                        // resolve yields the files behind a file dependency, so one dependency may
                        // contribute several jars.
                        dependency.resolve().each { jar ->
                            String version
                            // Because & evaluates both sides, version is assigned for every entry
                            // checked. any stops at the first match, so version holds the matched
                            // entry's right value. An entry with an empty right value never
                            // matches.
                            if (publishExtension.libJars.any {
                                it.left == jar.name & (version = it.right) != ""
                            } && publishedJars.add(jar.name)) {
                                // For example, foo.jar becomes a publication and artifact named
                                // foo, under the extension's groupId and the version from libJars.
                                def jarName = jar.name.replace(".jar", "").replace(".aar", "")
                                project.publishing {
                                    publications {
                                        "$jarName"(MavenPublication) {
                                            groupId publishExtension.groupId
                                            artifactId jarName
                                            setVersion("${version}")
                                            artifact(jar.absolutePath)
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
     * The dependencies node is appended when the POM XML is generated. In api mode every
     * dependency with a group and name is written. Otherwise, file dependencies listed in libJars
     * are also written, under the extension's groupId.
     */
    def configureMavenPom(MavenPom pom, Project project, boolean api) {
        println("configureMavenPom--------${project.name}")
        pom.withXml { XmlProvider xmlProvider ->
            def dependenciesNode = xmlProvider.asNode().appendNode("dependencies")

            // 防止重复
            Set dependencySet = new HashSet()

            if (api) {
                publishConfigurationNames.each { configurationName ->
                    if (!project.configurations.names.contains(configurationName)) {
                        return
                    }
                    project.configurations[configurationName].allDependencies.all { Dependency dependency ->
                        if (dependency.group != null && dependency.name != null && !dependencySet.contains("${dependency.group}:${dependency.name}:${dependency.version}")) {
                            dependencySet.add("${dependency.group}:${dependency.name}:${dependency.version}")
                            // For a dependency on another project, the artifactId is replaced by
                            // the name that project actually publishes under.
                            if (dependency instanceof DefaultProjectDependency) {
                                addPomNode(dependenciesNode, dependency.group, getProjectArtifact(project, dependency.name, dependency.group), dependency.version, dependency.excludeRules)
                            } else {
                                addPomNode(dependenciesNode, dependency.group, dependency.name, dependency.version, null)
                            }
                        }
                    }
                }
            } else {
                publishConfigurationNames.each { configurationName ->
                    if (!project.configurations.names.contains(configurationName)) {
                        return
                    }
                    project.configurations[configurationName].allDependencies.all { dependency ->
                        // 处理依赖的第三方Jar
                        if (dependency instanceof DefaultSelfResolvingDependency) {
                            dependency.resolve().each { jar ->
                                String version = ""
                                // In this branch the module is not an api module, so its own
                                // apiPublish is the one that holds libJars.
                                if (project.apiPublish.libJars.any {
                                    it.left == jar.name & (version = it.right) != ""
                                } && dependencySet.add(jar.name)) {
                                    // dependencySet keeps a jar found in two configurations to
                                    // one entry.
                                    addPomNode(dependenciesNode, project.apiPublish.groupId, jar.name.replace(".jar", "").replace(".aar", ""), version, null)
                                }
                            }
                        } else if (dependency.group != null && dependency.name != null && !dependencySet.contains("${dependency.group}:${dependency.name}:${dependency.version}")) {
                            dependencySet.add("${dependency.group}:${dependency.name}:${dependency.version}")
                            if (dependency instanceof DefaultProjectDependency) {
                                addPomNode(dependenciesNode, dependency.group, getProjectArtifact(project, dependency.name, dependency.group), dependency.version, dependency.excludeRules)
                            } else {
                                addPomNode(dependenciesNode, dependency.group, dependency.name, dependency.version, null)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 取被依赖工程在apiPublish中自定义的artifactId，
     * api库去掉"-api"后缀查找对应工程，未自定义时返回原名
     * @param project
     * @param artifact
     * @param group
     * @return
     */
    private static String getProjectArtifact(Project project, String artifact, String group) {
        Project configProject = null
        // For example, "klog-api" looks up ":klog", whose apiPublish holds the shared settings.
        // The looked-up project must exist.
        if (ApiUtils.isApiLibrary(artifact)) {
            configProject = project.findProject(":${artifact.replace("-api", "")}")
        } else {
            configProject = project.findProject(":${artifact}")
        }
        // The custom name is only used when the target applies this plugin and publishes under the
        // same group as the dependency. Otherwise the dependency's own name is kept.
        if (configProject.hasProperty("apiPublish") && configProject.apiPublish.groupId == group) {
            PublishExtension publishExtension = configProject.apiPublish

            if(CommonUtils.isNotEmpty(publishExtension.artifactId) && ApiUtils.isApiLibrary(artifact)) {
                println("自定义artifactId -------》 artifactId=${ApiUtils.getApiLibraryName(publishExtension.artifactId)}")

                return ApiUtils.getApiLibraryName(publishExtension.artifactId)
            } else if(CommonUtils.isNotEmpty(publishExtension.artifactId) && !ApiUtils.isApiLibrary(artifact)) {
                println("自定义artifactId -------》 artifactId=${publishExtension.artifactId}")

                return publishExtension.artifactId
            }
            return artifact
        } else {
            return artifact
        }
    }

    /**
     *  依赖会写入pom的配置名
     */
    private final publishConfigurationNames = [
            "releaseCompile",
            JavaPlugin.COMPILE_CONFIGURATION_NAME,
            JavaPlugin.API_CONFIGURATION_NAME,
            JavaPlugin.IMPLEMENTATION_CONFIGURATION_NAME
    ]

    /**
     * Writes one dependency element with groupId, artifactId and version. An exclusion element is
     * added for each ExcludeRule, using its group and module.
     */
    def addPomNode(Node dependenciesNode, String group, String name, String version, Set<ExcludeRule> excludeRules) {
        def dependencyNode = dependenciesNode.appendNode("dependency")
        dependencyNode.appendNode("groupId", group)
        dependencyNode.appendNode("artifactId", name)
        dependencyNode.appendNode("version", version)
        if (excludeRules != null && excludeRules.size() > 0) {
            def exclusionsNode = dependencyNode.appendNode("exclusions")
            excludeRules.each { ExcludeRule excludeRule ->
                def exclusionNode = exclusionsNode.appendNode("exclusion")
                exclusionNode.appendNode("groupId", excludeRule.group)
                exclusionNode.appendNode("artifactId", excludeRule.module)
            }
        }
    }

    /**
     * 创建源代码jar包
     * @param project
     * @return
     */
    def createAndroidSourcesJarTask(Project project) {
        // tasks.create fails if a task of this name already exists, so this must be called at most
        // once per project.
        project.tasks.create('AndroidSourcesJarTask', Jar, { Jar task ->
            task.classifier = "sources"
            // Android takes the main Java source files, while Java takes the main source
            // directories. Only .java and .kt files go into the jar.
            task.from(CommonUtils.isAndroidLibrary(project) ? project.android.sourceSets.main.java.sourceFiles : project.sourceSets.main.java.getSrcDirs())
            task.include('**/*.java', '**/*.kt')
        })
    }

    /**
     * Publishing goes ahead only when neither groupId nor artifactId equals the empty string.
     */
    private boolean checkNeedPublish(PublishExtension publishExtension) {
        return publishExtension.groupId != "" && publishExtension.artifactId != ""
    }

}
