/*
 * Holds Athena publishing settings as plain Groovy properties, each empty or false until set.
 */
package tv.athena.plugin.extension

class AthenaExtension {
  // athena 仓库地址
  String git_url = ''
  @Deprecated
  // athena 发布平台的账号
  String account = ''
  @Deprecated
  // athena 发布平台的临时生成密码
  String password = ''
  // athena 发布平台的 AthenaId
  String athenaId = ''
  // 是否是中间件
  boolean isMiddleware = false
  String baseUrl = 'http://203.0.113.10/bd/'
}
