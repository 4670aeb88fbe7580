/*
 * Binds a long run of no-argument native functions and exposes them as members of one Kotlin
 * singleton; the library is the one findLibraryName resolves for the component "matrix_sdk_ffi".
 * JNA direct mapping does the binding in the init block, once, the first time the object is
 * touched. Only after that is the object passed to uniffiCheckContractApiVersion. All externals
 * but the last return a 16-bit Short and are named after a constructor, a free function or a
 * method of a named type; the last returns an Int. Nothing is kept in Kotlin, so each call goes
 * straight to native code.
 */
package org.gallarel.rustcomponents.sdk

import com.sun.jna.Native

// Integrity check.
object IntegrityCheckingUniffiLib {
    /**
     * Kotlin runs this block inside the object's JVM static initializer, so it executes once per
     * class loader, under the JVM class-initialization lock, before any member can be called.
     * Binding has to come first, because the version check below receives this same object, and an
     * external called before registration would have no native target. If either step throws, the
     * first access fails with ExceptionInInitializerError and every later access with
     * NoClassDefFoundError. The object then becomes unusable as a whole rather than partly bound.
     */
    init {
        // Native.register with a class and a library name uses JNA direct mapping. It walks the
        // external methods declared on IntegrityCheckingUniffiLib and links each one to the
        // library symbol named exactly like the Kotlin function. If any declared symbol is missing
        // from the library, the lookup throws UnsatisfiedLinkError and registration of the whole
        // object fails. Renaming or adding an external here must therefore match the native export
        // letter for letter.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "matrix_sdk_ffi"))
        // This runs with the object itself, after registration, so anything this helper calls on
        // it, including the Int-returning contract-version external at the end, reaches
        // already-linked natives. Because the call sits in the init block, it runs once per class
        // loader, and using other members later does not repeat it. An exception from it fails
        // object initialization the same way a failed register does.
        uniffiCheckContractApiVersion(this)
    }

    /**
     * The constructor_ entries come first: fourteen getters whose names pair a type with one of
     * its constructors. They cover clientbuilder, mediasource, qrcodedata,
     * secretsbundlewithuserid, span, sqlitestorebuilder and timelineeventfilter. Like every getter
     * in this object they take no arguments, and the empty parameter list is part of the native
     * signature JNA binds against.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_clientbuilder_new(
    ): Short

    /**
     * Each call returns a Kotlin Short, a signed 16-bit value from -32768 to 32767. If the native
     * side hands back an unsigned 16-bit number, anything above 32767 shows up negative here:
     * 40000 arrives as 40000 - 65536 = -25536. Any comparison against these results must use the
     * same signed reading or convert with toUShort() first.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_mediasource_from_json(
    ): Short

    /**
     * from_url and from_json are two separate symbols with two separate getters. The methods of
     * the same type, to_json and url, are not next to them but far below among the method_ entries
     * for mediasource, because this object groups by kind first and by type second.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_mediasource_from_url(
    ): Short

    /**
     * Only the from_bytes constructor of qrcodedata is listed here. Its four methods, including
     * the mirror-named to_bytes, sit with the other method_ entries under q.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_qrcodedata_from_bytes(
    ): Short

    /**
     * secretsbundlewithuserid has two constructor getters, from_database and from_str, and one
     * method getter further down, contains_backup_key. Results are not cached on the Kotlin side,
     * so calling a getter twice crosses into native code twice.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_secretsbundlewithuserid_from_database(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_secretsbundlewithuserid_from_str(
    ): Short

    /**
     * The three span constructors show that JNA matches whole symbol names: span_new and
     * span_new_bridge_span share a prefix, yet each needs its own external, and declaring only one
     * binds only that one. Two externals with the same name and the same empty parameter list
     * would not compile, so an accidental duplicate is caught at build time rather than at
     * registration.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_span_current(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_span_new(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_span_new_bridge_span(
    ): Short

    /**
     * sqlitestorebuilder_new is the only constructor entry for that type. The builder's six method
     * getters, from cache_size to system_is_memory_constrained, sit much later in the object.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_sqlitestorebuilder_new(
    ): Short

    /**
     * timelineeventfilter has four constructor getters and no method_ entries at all in this
     * object. Its name begins with timelineevent, whose five method getters come near the end. A
     * text search for one type's entries must therefore include the underscore after the type
     * name, or it will also match the other type.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_constructor_timelineeventfilter_exclude(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_timelineeventfilter_exclude_event_types(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_timelineeventfilter_include(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_constructor_timelineeventfilter_include_event_types(
    ): Short

    /**
     * The func_ entries follow: twenty-six getters named after free functions, so no type name
     * sits between func_ and the function name. Within this group, as among the constructors
     * above, names run in plain alphabetical order. gen_transaction_id precedes
     * generate_webview_url because the underscore sorts before the letter e.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_func_content_without_relation_from_message(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_create_caption_edit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_database_contains_secrets_bundle(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_enable_sentry_logging(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_gen_transaction_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_generate_webview_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_get_element_call_required_permissions(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_init_platform(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_is_room_alias_format_valid(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_json_string_contains_secrets_bundle(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_log_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_make_widget_driver(
    ): Short

    /**
     * matrix_to_room_alias_permalink and the user variant below are free functions. The similarly
     * named matrix_to_event_permalink and matrix_to_permalink further down carry the method_room_
     * infix, so the four are distinct native symbols despite the shared wording.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_func_matrix_to_room_alias_permalink(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_matrix_to_user_permalink(
    ): Short

    /**
     * The five message_event_content_ names differ only in suffix: from_html, from_html_as_emote,
     * from_markdown, from_markdown_as_emote and new. Binding is by exact name, so an _as_emote
     * variant is not reachable through its shorter sibling, and each needs its own declaration to
     * be callable.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_func_message_event_content_from_html(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_message_event_content_from_html_as_emote(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_message_event_content_from_markdown(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_message_event_content_from_markdown_as_emote(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_message_event_content_new(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_new_virtual_element_call_widget(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_parse_matrix_entity_from(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_reload_tracing_file_writer(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_room_alias_name_from_room_display_name(
    ): Short

    /**
     * sdk_git_sha is declared like every other getter, with no arguments and a Short result.
     * Whatever the name suggests, what this external returns is a 16-bit number, not text. JNA
     * would need a String or pointer return type to carry anything else.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_func_sdk_git_sha(
    ): Short

    /**
     * suggested_power_level_for_role and suggested_role_for_power_level mirror each other in name
     * but are independent symbols. room also has its own suggested_role_for_user further down,
     * which is bound separately.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_func_suggested_power_level_for_role(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_func_suggested_role_for_power_level(
    ): Short

    /**
     * From here to the final contract-version external, every declaration uses the method_ infix,
     * followed by the type name in lowercase without separators and then the member name. Because
     * the type part has no separators, accountdatalistener here and roomaccountdatalistener under
     * r are different types. Only the full symbol decides what gets bound.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_accountdatalistener_on_change(
    ): Short

    /**
     * backupstatelistener and backupsteadystatelistener differ by one word. They are two types
     * with one on_update getter each, and JNA links them independently.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_backupstatelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_backupsteadystatelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_beaconinfolistener_on_update(
    ): Short

    /**
     * Several single-method types use the member name call: calldeclinelistener here, and later
     * identitystatuschangelistener, ignoreduserslistener, knockrequestslistener, roominfolistener
     * and typingnotificationslistener. The infix ties each getter to its type. When copying one
     * declaration to make another, the type part must change and the member part stays.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_calldeclinelistener_call(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_checkcodesender_send(
    ): Short

    /**
     * The client entries form the largest block, 110 getters from abort_oauth_auth to
     * user_id_server_name. Their order is alphabetical by member name, so related operations end
     * up apart. login, login_with_email, login_with_oauth_callback and custom_login_with_jwt sit
     * in different places, and start_sso_login lands under s.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_abort_oauth_auth(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_account_data(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_account_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_add_recent_emoji(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_available_sliding_sync_versions(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_avatar_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_await_room_remote_echo(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_cached_avatar_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_can_deactivate_account(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_clear_caches(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_create_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_custom_login_with_jwt(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_deactivate_account(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_delete_pusher(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_device_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_display_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_enable_all_send_queues(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_enable_automatic_backpagination(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_enable_send_queue_upload_progress(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_encryption(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_fetch_media_preview_config(
    ): Short

    /**
     * get_dm_room and get_dm_rooms differ by one trailing letter and are two symbols. If a new
     * declaration mistypes one as the other, the duplicate name fails compilation, so the slip
     * surfaces at once. A misspelling that produces a name the library lacks surfaces only at
     * registration, when the object is first used.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_dm_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_dm_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_invite_avatars_display_policy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_max_media_upload_size(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_media_content(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_media_file(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_media_preview_display_policy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_media_thumbnail(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_notification_settings(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_profile(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_recent_emojis(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_recently_visited_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_room_preview_from_room_alias(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_room_preview_from_room_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_session_verification_controller(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_store_sizes(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_get_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_homeserver(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_homeserver_capabilities(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_homeserver_login_details(
    ): Short

    /**
     * ignore_user also exists under room, and get_room under notificationclient. Each type's
     * version is a separate symbol with its own getter, so removing one declaration leaves the
     * other bound.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_ignore_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_ignored_users(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_is_livekit_rtc_supported(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_is_login_with_qr_code_supported(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_is_report_room_api_supported(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_is_room_alias_available(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_join_room_by_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_join_room_by_id_or_alias(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_knock(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_login(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_login_with_email(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_login_with_oauth_callback(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_logout(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_mark_all_rooms_as_read(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_new_grant_login_with_qr_code_handler(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_new_login_with_qr_code_handler(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_notification_client(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_observe_account_data_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_observe_room_account_data_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_optimize_stores(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_pause(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_register_notification_handler(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_remove_avatar(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_request_openid_token(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_reset_supported_versions(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_reset_well_known(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_resolve_room_alias(
    ): Short

    /**
     * restore_session and restore_session_with sit side by side only because of sorting. Each
     * resolves to its own export, and neither getter depends on the other having been called.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_restore_session(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_restore_session_with(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_resume(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_room_alias_exists(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_room_directory_search(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_search_messages(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_search_users(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_server(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_server_vendor_info(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_session(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_account_data(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_avatar_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_delegate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_display_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_invite_avatars_display_policy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_media_preview_display_policy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_media_retention_policy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_pusher(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_set_utd_delegate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_sliding_sync_version(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_space_service(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_start_sso_login(
    ): Short

    /**
     * Seven subscribe_to_ getters run together here because they share a prefix. The one for
     * duplicate key upload errors matches, by name, the duplicatekeyuploaderrorlistener type
     * further down. The getters do not reference each other and can be called in any order.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_duplicate_key_upload_errors(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_ignored_users(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_media_preview_config(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_own_beacon_info_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_room_info(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_send_queue_status(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_subscribe_to_send_queue_updates(
    ): Short

    /**
     * sync_once_v2 and sync_v2 carry a version suffix inside the symbol itself. A differently
     * suffixed export on the native side would be a new name that needs a new external, not a
     * change to these two.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_client_sync_once_v2(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_sync_service(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_sync_v2(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_tile_server(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_track_recently_visited_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_unignore_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_upload_avatar(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_upload_media(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_url_for_oauth(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_user_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_client_user_id_server_name(
    ): Short

    /**
     * clientbuilder contributes 28 method getters, from add_root_certificates to
     * with_search_index_store, on top of its single new constructor near the top. server_name,
     * homeserver_url and server_name_or_homeserver_url are three separate symbols, even though the
     * last name combines the other two.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_add_root_certificates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_auto_enable_backups(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_auto_enable_cross_signing(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_backup_download_strategy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_build(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_cross_process_lock_config(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_decryption_settings(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_disable_automatic_token_refresh(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_disable_built_in_root_certificates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_disable_ssl_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_dm_room_definition(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_enable_share_history_on_invite(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_homeserver_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_in_memory_store(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_proxy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_request_config(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_room_key_recipient_strategy(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_server_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_server_name_or_homeserver_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_session_paths(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_set_session_delegate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_sliding_sync_version_builder(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_sqlite_store(
    ): Short

    /**
     * system_is_memory_constrained appears here on clientbuilder and again on sqlitestorebuilder
     * near the end. The type infix keeps them apart, so each has its own getter and its own
     * result.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_system_is_memory_constrained(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_threads_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_user_agent(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_username(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientbuilder_with_search_index_store(
    ): Short

    /**
     * clientdelegate and clientsessiondelegate, right after it, are separate types with two
     * getters each. Whatever their member names mention, here they are only more Short-returning
     * symbols, bound like the rest.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_clientdelegate_did_receive_auth_error(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientdelegate_on_background_task_error_report(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientsessiondelegate_retrieve_session_from_keychain(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_clientsessiondelegate_save_session_in_keychain(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_duplicatekeyuploaderrorlistener_on_duplicate_key_upload_error(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_enablerecoveryprogresslistener_on_update(
    ): Short

    /**
     * encryption has 23 getters, ending with the two wait_for_ entries. backup_state_listener,
     * recovery_state_listener and verification_state_listener are methods of encryption. The types
     * backupstatelistener, recoverystatelistener and verificationstatelistener appear elsewhere
     * under their own names and are bound independently.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_backup_exists_on_server(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_backup_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_backup_state_listener(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_curve25519_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_disable_recovery(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_ed25519_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_enable_backups(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_enable_recovery(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_has_devices_to_verify_against(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_import_secrets_bundle(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_is_last_device(
    ): Short

    /**
     * recover, recover_and_fix_backup and recover_and_reset are three symbols that happen to sort
     * together. Nothing in this object orders calls among them.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_recover(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_recover_and_fix_backup(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_recover_and_reset(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_recovery_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_recovery_state_listener(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_reset_identity(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_reset_recovery_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_user_identity(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_verification_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_verification_state_listener(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_wait_for_backup_upload_steady_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_encryption_wait_for_e2ee_initialization_tasks(
    ): Short

    /**
     * Four progress-listener types have qrlogin in their names: generatedqrloginprogresslistener,
     * grantgeneratedqrloginprogresslistener, grantqrloginprogresslistener and, under q,
     * qrloginprogresslistener. The letters before qr change the type, so each needs a correctly
     * spelled declaration of its own.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_generatedqrloginprogresslistener_on_update(
    ): Short

    /**
     * globalsearchiterator_next_events shares its member name with roomsearchiterator_next_events
     * further down. They are two exports, and binding one does not bind the other.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_globalsearchiterator_next_events(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_grantgeneratedqrloginprogresslistener_on_update(
    ): Short

    /**
     * grantloginwithqrcodehandler has generate and scan, the same member names as
     * loginwithqrcodehandler further down. Only the grant prefix in the symbol tells the two types
     * apart.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_grantloginwithqrcodehandler_generate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_grantloginwithqrcodehandler_scan(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_grantqrloginprogresslistener_on_update(
    ): Short

    /**
     * homeservercapabilities contributes eight getters: five can_ names, extended_profile_fields,
     * forgets_room_when_leaving and refresh. Its entries end where homeserverlogindetails begins.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_can_change_avatar(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_can_change_displayname(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_can_change_password(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_can_change_thirdparty_ids(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_can_get_login_token(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_extended_profile_fields(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_forgets_room_when_leaving(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeservercapabilities_refresh(
    ): Short

    /**
     * homeserverlogindetails has six getters, three of them named supports_. Its
     * sliding_sync_version is a different symbol from client_sliding_sync_version, because the
     * type infix differs.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_sliding_sync_version(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_supported_oauth_prompts(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_supports_oauth_login(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_supports_password_login(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_supports_sso_login(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_homeserverlogindetails_url(
    ): Short

    /**
     * identityresethandle has three getters: auth_type, cancel and reset. Its reset is distinct
     * from encryption_reset_identity and encryption_reset_recovery_key above.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_identityresethandle_auth_type(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_identityresethandle_cancel(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_identityresethandle_reset(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_identitystatuschangelistener_call(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_ignoreduserslistener_call(
    ): Short

    /**
     * inreplytodetails has two getters, event and event_id. A name that is a prefix of another
     * still maps to its own symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_inreplytodetails_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_inreplytodetails_event_id(
    ): Short

    /**
     * knockrequestactions has four getters, the last being mark_as_seen. The room method
     * subscribe_to_knock_requests and the knockrequestslistener type are listed elsewhere and
     * bound separately.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_knockrequestactions_accept(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_knockrequestactions_decline(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_knockrequestactions_decline_and_ban(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_knockrequestactions_mark_as_seen(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_knockrequestslistener_call(
    ): Short

    /**
     * lazytimelineitemprovider contributes five getters, from contains_only_emojis to latest_json.
     * Like the rest, they are plain Short-returning symbols with no Kotlin-side logic.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_lazytimelineitemprovider_contains_only_emojis(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_lazytimelineitemprovider_debug_info(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_lazytimelineitemprovider_get_send_handle(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_lazytimelineitemprovider_get_shields(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_lazytimelineitemprovider_latest_json(
    ): Short

    /**
     * leavespacehandle has leave and rooms. The spaceservice method leave_space near the end is a
     * separate symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_leavespacehandle_leave(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_leavespacehandle_rooms(
    ): Short

    /**
     * livelocationslistener and livelocationsobserver are two types, with on_update and subscribe
     * respectively. The room methods live_locations_observer, send_live_location,
     * start_live_location_share and stop_live_location_share are declared under room.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_livelocationslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_livelocationsobserver_subscribe(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_loginwithqrcodehandler_generate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_loginwithqrcodehandler_scan(
    ): Short

    /**
     * mediafilehandle has two getters, path and persist. The client method get_media_file sits in
     * the client block.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_mediafilehandle_path(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_mediafilehandle_persist(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_mediapreviewconfiglistener_on_change(
    ): Short

    /**
     * These are the two method getters for mediasource, to_json and url. Its constructors
     * from_json and from_url are declared near the top.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_mediasource_to_json(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_mediasource_url(
    ): Short

    /**
     * notificationclient has three getters. get_notification and get_notifications differ by one
     * letter, which is the same duplicate-name risk as the DM-room pair in the client block.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationclient_get_notification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationclient_get_notifications(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationclient_get_room(
    ): Short

    /**
     * notificationsettings has 22 getters: eight set_ names, four is_ names and the rest. Four of
     * the setters pair by name with a getter: call_enabled, invite_for_me_enabled,
     * room_mention_enabled and user_mention_enabled. Each half of a pair is still a separate
     * export.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_can_homeserver_push_encrypted_event_to_device(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_can_push_encrypted_event_to_device(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_contains_keywords_rules(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_get_default_room_notification_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_get_raw_push_rules(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_get_room_notification_settings(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_get_rooms_with_user_defined_rules(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_get_user_defined_room_notification_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_is_call_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_is_invite_for_me_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_is_room_mention_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_is_user_mention_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_restore_default_room_notification_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_call_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_custom_push_rule(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_default_room_notification_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_delegate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_invite_for_me_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_room_mention_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_room_notification_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_set_user_mention_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettings_unmute_room(
    ): Short

    /**
     * notificationsettingsdelegate has one getter, settings_did_change. The set_delegate method of
     * notificationsettings above is a separate symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_notificationsettingsdelegate_settings_did_change(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_paginationstatuslistener_on_update(
    ): Short

    /**
     * progresswatcher contributes one getter, transmission_progress.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_progresswatcher_transmission_progress(
    ): Short

    /**
     * qrcodedata has four method getters, base_url, intent, server_name and to_bytes, to go with
     * its from_bytes constructor at the top.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_qrcodedata_base_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_qrcodedata_intent(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_qrcodedata_server_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_qrcodedata_to_bytes(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_qrloginprogresslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_recoverystatelistener_on_update(
    ): Short

    /**
     * The room block is the second largest, 101 getters from active_members_count to
     * withdraw_verification_and_resend. Adding a room method means placing it by name among these.
     * The exact symbol spelling matters more than the position, since JNA binds by name and
     * ignores order.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_active_members_count(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_active_room_call_participants(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_alternative_aliases(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_apply_power_level_changes(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_avatar_url(
    ): Short

    /**
     * ban_user here and unban_user near the end of the room block are a pair only by name. Their
     * alphabetical positions put a large part of the block between them.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_ban_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_canonical_alias(
    ): Short

    /**
     * clear_composer_draft, load_composer_draft and save_composer_draft are three room symbols
     * spread across the block by sorting.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_clear_composer_draft(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_clear_event_cache_storage(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_decline_call(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_discard_room_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_display_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_edit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_enable_encryption(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_enable_send_queue(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_encryption_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_fetch_thread_subscription(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_forget(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_get_power_levels(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_get_room_visibility(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_has_active_room_call(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_heroes(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_ignore_device_trust_and_resend(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_ignore_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_invite_user_by_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_invited_members_count(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_inviter(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_is_direct(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_is_encrypted(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_is_public(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_is_send_queue_enabled(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_is_space(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_join(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_joined_members_count(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_kick_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_latest_encryption_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_latest_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_leave(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_live_locations_observer(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_load_composer_draft(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_load_or_fetch_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_mark_as_fully_read_unchecked(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_mark_as_read(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_matrix_to_event_permalink(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_matrix_to_permalink(
    ): Short

    /**
     * member, member_avatar_url, member_display_name and member_with_sender_info are four separate
     * room symbols, all starting with member. Dropping the plain member declaration does not
     * unbind the longer ones.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_member(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_member_avatar_url(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_member_display_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_member_with_sender_info(
    ): Short

    /**
     * members and members_no_sync are two symbols. The suffix is part of the name JNA looks up.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_members(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_members_no_sync(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_membership(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_own_user_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_predecessor_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_preview_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_publish_room_alias_in_room_directory(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_raw_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_redact(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_remove_avatar(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_remove_room_alias_from_room_directory(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_report_content(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_report_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_reset_power_levels(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_room_events_debug_string(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_room_info(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_save_composer_draft(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_search_messages(
    ): Short

    /**
     * send_live_location here and start_live_location_share and stop_live_location_share below are
     * three room symbols. The livelocations types near the middle of the object are bound
     * separately.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_send_live_location(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_send_raw(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_send_state_event_raw(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_is_favourite(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_is_low_priority(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_own_member_display_name(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_thread_subscription(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_topic(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_set_unread_flag(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_start_live_location_share(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_stop_live_location_share(
    ): Short

    /**
     * Six subscribe_to_ getters on room run together, from call_decline_events to
     * typing_notifications. Each has its own export.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_call_decline_events(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_identity_status_changes(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_knock_requests(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_room_info_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_send_queue_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_subscribe_to_typing_notifications(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_successor_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_suggested_role_for_user(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_thread_list_service(
    ): Short

    /**
     * timeline and timeline_with_configuration are two room symbols. The 30 getters of the
     * timeline type itself come near the end of the object.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_timeline(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_timeline_with_configuration(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_topic(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_typing_notice(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_unban_user(
    ): Short

    /**
     * Five update_ getters close the room block before upload_avatar and
     * withdraw_verification_and_resend.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_room_update_canonical_alias(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_update_history_visibility(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_update_join_rules(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_update_power_levels_for_users(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_update_room_visibility(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_upload_avatar(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_room_withdraw_verification_and_resend(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomaccountdatalistener_on_change(
    ): Short

    /**
     * roomdirectorysearch has five getters: is_at_last_page, loaded_pages, next_page, results and
     * search. Its entries listener comes right after, as a separate type.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearch_is_at_last_page(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearch_loaded_pages(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearch_next_page(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearch_results(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearch_search(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomdirectorysearchentrieslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roominfolistener_call(
    ): Short

    /**
     * roomlist has three getters. roomlistdynamicentriescontroller follows with three, and
     * roomlistentrieswithdynamicadaptersresult with two. These are three types despite the shared
     * roomlist prefix.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlist_entries_with_dynamic_adapters(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlist_loading_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlist_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistdynamicentriescontroller_add_one_page(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistdynamicentriescontroller_reset_to_one_page(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistdynamicentriescontroller_set_filter(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistentrieslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistentrieswithdynamicadaptersresult_controller(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistentrieswithdynamicadaptersresult_entries_stream(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistloadingstatelistener_on_update(
    ): Short

    /**
     * roomlistservice has five getters. Its two listener types, for state and for sync indicator,
     * come right after it.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservice_all_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservice_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservice_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservice_subscribe_to_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservice_sync_indicator(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservicestatelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roomlistservicesyncindicatorlistener_on_update(
    ): Short

    /**
     * roommembersiterator has len and next_chunk.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roommembersiterator_len(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roommembersiterator_next_chunk(
    ): Short

    /**
     * roommessageeventcontentwithoutrelation has one getter, with_mentions. The free function
     * content_without_relation_from_message among the func_ entries is a different symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roommessageeventcontentwithoutrelation_with_mentions(
    ): Short

    /**
     * roompowerlevels has 21 getters: nine can_own_user_ names, nine can_user_ names that mirror
     * them one for one, then events, user_power_levels and values. Adding a permission to one set
     * without the other is possible here, since each is its own export.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_ban(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_invite(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_kick(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_pin_unpin(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_redact_other(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_redact_own(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_send_message(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_send_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_own_user_trigger_room_notification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_ban(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_invite(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_kick(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_pin_unpin(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_redact_other(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_redact_own(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_send_message(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_send_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_can_user_trigger_room_notification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_events(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_user_power_levels(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompowerlevels_values(
    ): Short

    /**
     * roompreview has five getters. Its forget, inviter and leave share member names with room
     * methods, but the roompreview infix makes them distinct symbols.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roompreview_forget(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompreview_info(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompreview_inviter(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompreview_leave(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_roompreview_own_membership_details(
    ): Short

    /**
     * roomsearchiterator has one getter, next_events. It matches the member name under
     * globalsearchiterator but is bound on its own.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_roomsearchiterator_next_events(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_secretsbundlewithuserid_contains_backup_key(
    ): Short

    /**
     * sendattachmentjoinhandle and sendgalleryjoinhandle each have cancel and join. The type names
     * differ, so there are four symbols.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sendattachmentjoinhandle_cancel(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendattachmentjoinhandle_join(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendgalleryjoinhandle_cancel(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendgalleryjoinhandle_join(
    ): Short

    /**
     * sendhandle has abort and try_resend. The lazytimelineitemprovider method get_send_handle is
     * a different export.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sendhandle_abort(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendhandle_try_resend(
    ): Short

    /**
     * Three send-queue listener types follow, with on_update, on_error and on_update. The repeated
     * member name on_update needs the type infix to stay unique.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sendqueuelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendqueueroomerrorlistener_on_error(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sendqueueroomupdatelistener_on_update(
    ): Short

    /**
     * sessionverificationcontroller has nine getters, from accept_verification_request to
     * start_sas_verification. Its delegate type follows with seven did_ getters.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_accept_verification_request(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_acknowledge_verification_request(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_approve_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_cancel_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_decline_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_request_device_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_request_user_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_set_delegate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontroller_start_sas_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_accept_verification_request(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_cancel(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_fail(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_finish(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_receive_verification_data(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_receive_verification_request(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationcontrollerdelegate_did_start_sas_verification(
    ): Short

    /**
     * sessionverificationemoji has description and symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationemoji_description(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sessionverificationemoji_symbol(
    ): Short

    /**
     * spaceroomlist has eight getters. Three listener types, for entries, pagination state and
     * space, follow with one on_update each.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_paginate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_pagination_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_reset(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_rooms(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_space(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_subscribe_to_pagination_state_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_subscribe_to_room_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlist_subscribe_to_space_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlistentrieslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlistpaginationstatelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceroomlistspacelistener_on_update(
    ): Short

    /**
     * spaceservice has eleven getters, from add_child_to_space to top_level_joined_spaces. Two
     * listener types follow with on_update.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_add_child_to_space(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_editable_spaces(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_get_space_room(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_joined_parents_of_child(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_leave_space(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_remove_child_from_space(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_space_filters(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_space_room_list(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_subscribe_to_space_filters(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_subscribe_to_top_level_joined_spaces(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservice_top_level_joined_spaces(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservicejoinedspaceslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_spaceservicespacefilterslistener_on_update(
    ): Short

    /**
     * span has three method getters here: enter, exit and is_none. Its three constructors are
     * declared among the constructor_ entries at the top.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_span_enter(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_span_exit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_span_is_none(
    ): Short

    /**
     * sqlitestorebuilder has six method getters. Its single constructor is declared near the top.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_cache_size(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_journal_size_limit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_passphrase(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_pool_max_size(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_sqlitestorebuilder_system_is_memory_constrained(
    ): Short

    /**
     * ssohandler has finish and url. The client method start_sso_login is declared in the client
     * block.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_ssohandler_finish(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_ssohandler_url(
    ): Short

    /**
     * In synclistenerv2, the v2 belongs to the type name, not to a separate suffix, so the symbol
     * reads synclistenerv2_on_update.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_synclistenerv2_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncnotificationlistener_on_notification(
    ): Short

    /**
     * syncservice has five getters. syncservicebuilder follows with five, and
     * syncservicestateobserver with one. client_sync_service, in the client block, is yet another
     * symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservice_expire_sessions(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservice_room_list_service(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservice_start(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservice_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservice_stop(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicebuilder_finish(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicebuilder_with_offline_mode(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicebuilder_with_room_list_connection_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicebuilder_with_room_list_timeline_limit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicebuilder_with_share_pos(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_syncservicestateobserver_on_update(
    ): Short

    /**
     * taskhandle has cancel and is_finished.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_taskhandle_cancel(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_taskhandle_is_finished(
    ): Short

    /**
     * Two threadlist listener types come first, then threadlistservice with six getters, from
     * items to subscribe_to_pagination_state_updates.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistentrieslistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistpaginationstatelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_items(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_paginate(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_pagination_state(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_reset(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_subscribe_to_items_updates(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadlistservice_subscribe_to_pagination_state_updates(
    ): Short

    /**
     * threadsummary has latest_event and num_replies.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_threadsummary_latest_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_threadsummary_num_replies(
    ): Short

    /**
     * The timeline type has 30 getters, eleven of them send or send_ names, from send to
     * send_voice_message. Each media variant is its own symbol, so a new kind of send needs a new
     * external.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_add_listener(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_create_message_content(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_create_poll(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_edit(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_end_poll(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_fetch_details_for_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_fetch_members(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_get_event_timeline_item_by_event_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_latest_event_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_load_reply_details(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_mark_as_read(
    ): Short

    /**
     * paginate_backwards and paginate_forwards are two symbols. The timeline method
     * subscribe_to_back_pagination_status is a third.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_paginate_backwards(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_paginate_forwards(
    ): Short

    /**
     * pin_event and unpin_event are separated by sorting, and each is bound on its own.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_pin_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_redact_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_retry_decryption(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_audio(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_file(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_gallery(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_image(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_location(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_poll_response(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_read_receipt(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_reply(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_video(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_send_voice_message(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_subscribe_to_back_pagination_status(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_toggle_reaction(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timeline_unpin_event(
    ): Short

    /**
     * timelineevent has five getters: content, event_id, sender_id, thread_root_event_id and
     * timestamp. They are distinct from the timelineeventfilter constructors at the top.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineevent_content(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineevent_event_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineevent_sender_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineevent_thread_root_event_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineevent_timestamp(
    ): Short

    /**
     * timelineitem has four getters: as_event, as_virtual, fmt_debug and unique_id.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineitem_as_event(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineitem_as_virtual(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineitem_fmt_debug(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelineitem_unique_id(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_timelinelistener_on_update(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_typingnotificationslistener_call(
    ): Short

    /**
     * unabletodecryptdelegate has one getter, on_utd. The client method set_utd_delegate is
     * declared in the client block.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_unabletodecryptdelegate_on_utd(
    ): Short

    /**
     * unreadnotificationscount has three getters: has_notifications, highlight_count and
     * notification_count.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_unreadnotificationscount_has_notifications(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_unreadnotificationscount_highlight_count(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_unreadnotificationscount_notification_count(
    ): Short

    /**
     * useridentity has six getters, from has_verification_violation to withdraw_verification. The
     * encryption method user_identity is a separate symbol.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_has_verification_violation(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_is_verified(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_master_key(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_pin(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_was_previously_verified(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_useridentity_withdraw_verification(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_verificationstatelistener_on_update(
    ): Short

    /**
     * The last four getters cover widgetcapabilitiesprovider, widgetdriver and widgetdriverhandle.
     * The free function make_widget_driver among the func_ entries is bound separately.
     */
    external fun uniffi_matrix_sdk_ffi_checksum_method_widgetcapabilitiesprovider_acquire_capabilities(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_widgetdriver_run(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_widgetdriverhandle_recv(
    ): Short

    external fun uniffi_matrix_sdk_ffi_checksum_method_widgetdriverhandle_send(
    ): Short

    /**
     * This is the only external here that returns Int rather than Short, a signed 32-bit value. It
     * uses the ffi_ prefix instead of uniffi_..._checksum_, so it falls outside the groups above.
     * Being declared in this object, it is bound by the same register call and is available to the
     * version check that runs right after it.
     */
    external fun ffi_matrix_sdk_ffi_uniffi_contract_version(
    ): Int

}
