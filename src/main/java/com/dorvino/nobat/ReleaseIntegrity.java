/*
 * Holds the expected values read by ClinicTools.integrityIssue. SIGNER is compared with the
 * lowercase hex SHA-256 of the package's single signing certificate. PATHS and HASHES are parallel
 * arrays that pair each asset under public/ with its digest.
 */
package com.dorvino.nobat;

final class ReleaseIntegrity{
    /**
     * A change of signing key needs this value updated, or every check reports signature_mismatch.
     */
    static final String SIGNER="1beeef3bd0c87c0412f43992c8668a64fd4d22f10d1b7a379d28598e31d35fee";
    /**
     * Paths are relative to public/ in the assets. Each one is opened during the check, so a
     * listed file missing from the bundle gives check_unavailable.
     */
    static final String[]PATHS={"api-config.js","app.css","app.js","base.css","beauty-curves.svg","call.js","clinic-logo-small-v23.webp","clinic-logo.png","dashboard-profile.webp","dashboard.css","doctor.webp","features.js","flow-ui.js","icon-192.png","icon-512.png","identity.js","index.html","manifest.webmanifest","patient-extras.js","security.js","vazirmatn.woff2","welcome-background-v23.webp","welcome-doctor.png"};
    /**
     * HASHES[i] belongs to PATHS[i]. Reordering one array without the other, or editing a listed
     * file without updating its entry, gives asset_mismatch. Values must be lowercase hex to
     * compare equal.
     */
    static final String[]HASHES={"e8545a28628c45cb91582e8f719c75853365946f4c47c96ae55a0a9513fc8c34","5b4944a0e5e2c824b909c1b8a0757ef286d52768b47a012888ddc1e021bfa11c","a1cfd7851acbc220423339081e765d482dc6306b5d85db25a2672a8bd430d74c","8e276d3b0e197a75095f77acb3d243e335a97b3456cf83b640a0155f4a15a1d1","9ac7d32a8d4cba4dcb598e14567298922e61348b7f817e8246100932b88d8e33","9198e2ed5c8003c4a66ee34f30ce1dacc5734cbbcc8d33b22cb8019a999d946e","fa3ca8db311676044af8d3a59d126d4ddc80285075e206f61d78f5a34cf97824","473aa828b15717fae2fb2bc243900ec10ca80bd3d7a50e1b856030a56bbd3353","0168a0dd1e7888844836060bc86b843e22e7b8f785d7ce1029bbede8459011c2","4be30bd43e24d9ef22b8b14eeba5b5aee2b8f49598a0dc0c2a9faf4c75cb2556","4b14d6810fab287fca1bc93f43d94bf98f49ae3cb1d2b93d2a5846e1172acc9d","3450b305b0839c1508fdcdea696acd7e0613101650c40214a771ed4d1bda5a31","b9b7231a1e7c219c97ad5b64a610b2acc965d8acb6f484c82434b0e669f3df6b","e38a709f4eba2148ab36467f7d3c101f2a149c1514f4fae294dcc3151e9c66d2","2974011072b1a4f4dd7c19feec1b4781e583ed060b5b0105df607b83f87d8275","c4c71fda98dbb6541710d14c549c24cd44b0954f9794aca479c0ec09e6d5c402","e0149595551eb7de28b37b33689144483569b53561157fd6f0264a3912cdf319","5f3027a909e8f4a444a72f18af97280c469b91427a02f69282c9b93300a93a5e","27e0e402b884b37d03934a1aafed8d37b12d20b45e6752dc3fc243b9223d77b0","0e89fe9d7f88706852d9d27f0ec64487f18a8f4608d66d490ff35d5e0cb864bc","84a382e46c30fb4f73d0e3800c16d0af15888e2731e57fa5f93e2c29a2c6a957","5931e4be738b4f41b70e6ff0a3c0acaf9181703a23a9f092020a32cc27f93ed7","faab989847da93edf1b408387ec097b95dec7a5420bb6db327a350f04b23cc79"};
}
