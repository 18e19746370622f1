/*
 * Gathers thin wrappers around java.nio.file.Files, ClassValue and CompletableFuture into one
 * stateless internal object. Most functions hand their arguments straight to the matching JDK call
 * and return its result unchanged, so exceptions such as IOException reach the caller as thrown.
 * Array parameters are spread into the JDK varargs, so callers pass options or attributes as
 * arrays. Nothing is shared between calls, so they need no particular order.
 */
package okhttp3

import java.io.OutputStream
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.util.concurrent.CompletableFuture

/** @suppress */
internal object ApiModelOutline {
  fun fileSize(path: Path): Long {
    return Files.size(path)
  }

  fun copyToStream(path: Path, stream: OutputStream): Long {
    return Files.copy(path, stream)
  }

  fun getAttribute(
    path: Path,
    s: String,
    options: Array<LinkOption>,
  ): Any? {
    // s names the attribute in Files syntax, such as basic:size; an empty options array means
    // symbolic links are followed.
    return Files.getAttribute(path, s, *options)
  }

  fun getFromCache(
    o: ClassValue<Any?>,
    c: Class<*>,
  ): Any? {
    // ClassValue computes the value for c on the first get and returns that cached value on later
    // calls for the same class.
    return o.get(c)
  }

  fun newDirectoryStream(
    path: Path,
    s: String,
  ): DirectoryStream<Path> {
    // s is a glob pattern, and the caller must close the returned stream.
    return Files.newDirectoryStream(path, s)
  }

  fun createTempFile(
    s: String?,
    s1: String?,
    attributes: Array<FileAttribute<*>>,
  ): Path {
    // Both prefix and suffix may be null; a null suffix makes Files use .tmp.
    return Files.createTempFile(s, s1, *attributes)
  }

  fun readSymbolicLink(path: Path): Path {
    return Files.readSymbolicLink(path)
  }

  fun setAttribute(
    path: Path,
    s: String,
    value: Any?,
    options: Array<LinkOption>,
  ): Path {
    return Files.setAttribute(path, s, value, *options)
  }

  fun walkFileTree(
    path: Path,
    visitor: FileVisitor<Path>,
  ): Path {
    return Files.walkFileTree(path, visitor)
  }

  fun moveFile(
    source: Path,
    target: Path,
    options: Array<CopyOption>,
  ): Path {
    // Unless options holds REPLACE_EXISTING, the move fails when target already exists.
    return Files.move(source, target, *options)
  }

  fun setOwner(
    path: Path,
    principal: UserPrincipal,
  ): Path {
    return Files.setOwner(path, principal)
  }

  fun setPosixFilePermissions(
    path: Path,
    perms: Set<PosixFilePermission>,
  ): Path {
    return Files.setPosixFilePermissions(path, perms)
  }

  fun createDirectory(
    path: Path,
    attributes: Array<FileAttribute<*>>,
  ): Path {
    return Files.createDirectory(path, *attributes)
  }

  fun getLastModifiedTime(
    path: Path,
    options: Array<LinkOption>,
  ): FileTime {
    return Files.getLastModifiedTime(path, *options)
  }

  fun getOwner(
    path: Path,
    options: Array<LinkOption>,
  ): UserPrincipal {
    return Files.getOwner(path, *options)
  }

  fun readAttributes(
    path: Path,
    s: String,
    options: Array<LinkOption>,
  ): Map<String, Any> {
    return Files.readAttributes(path, s, *options)
  }

  fun getPosixFilePermissions(
    path: Path,
    options: Array<LinkOption>,
  ): Set<PosixFilePermission> {
    return Files.getPosixFilePermissions(path, *options)
  }

  fun <T> newFuture(): CompletableFuture<T> {
    // The future starts incomplete and finishes only when some caller completes it.
    return CompletableFuture<T>()
  }

  fun isHidden(path: Path): Boolean {
    return Files.isHidden(path)
  }
}
