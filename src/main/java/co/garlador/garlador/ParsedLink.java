package co.garlador.garlador;

/** A link under the base url: the referral id it carries and the url it leads to. */
class ParsedLink {
  final String referralId;
  final String url;

  ParsedLink(String referralId, String url) {
    this.referralId = referralId;
    this.url = url;
  }
}
