/*
 * Holds group:name:version coordinates for the protoc compiler and the protobuf-javanano library.
 */
package tv.athena.plugin.extension

class RikiRootProtobufExtension {
    /**
     * protoc artifact coordinates.
     */
    String protocArtifact = "com.google.protobuf:protoc:3.0.0"
    String javaNanoArtifact = "com.google.protobuf.nano:protobuf-javanano:3.1.0"

}
