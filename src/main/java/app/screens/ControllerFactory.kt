/*
 * Turns a screen name string into a new screen object. controllerFor compares the name against a
 * fixed table and builds a fresh instance on every call, so two lookups never return the same
 * object. Names must match exactly, including case. Any name not in the table falls back to a
 * plain BaseScreen, so a misspelled name does not throw and instead gives a generic screen. The
 * factory has no fields, so one instance can serve any number of lookups in any order.
 */
package app.screens

import app.cysarex.CysaRexChatScreen
import app.screen.ActionScreen
import app.screen.BaseScreen
import app.screen.CreditCardScreen
import app.screen.DelayedRefreshScreen
import app.waitingroom.WaitingRoomController
import screens2.ActivationScreen
import screens2.EmployerSearchScreen
import screens2.LoginScreen

/**
 * To add a screen, add a branch above the else. A branch whose key repeats an earlier key is never
 * reached, because when stops at the first match.
 */
class ControllerFactory {
  /**
   * Every branch returns its object as BaseScreen, so each mapped class must be a BaseScreen
   * subtype. A caller that needs the concrete type has to cast the result.
   */
  fun controllerFor(name: String): BaseScreen {
    // Branches are tested from top to bottom. The class cannot be inferred from the name:
    // "LoginViewController" gives LoginScreen, but "AccountEmergencyContactEditViewController"
    // gives SimpleVisitScreen and "CareTeamProfileDetailController" gives PushAlertScreen.
    // "CareTeamMembersListController" and "ProviderListViewController" are two of the entries that
    // map to a class of the same name.
    return when(name) {
      "MyGardafenViewController" -> ConsultHeaderScreen()
      "DoctorsListViewController" -> DoctorsListScreen()
      "DoctorDetailViewController" -> DoctorInfoScreen()
      "DoctorsListEHRViewController" -> DoctorListScreen()
      "DoctorNewViewController" -> SubmitDelegateScreen()
      "DoctorEditViewController" -> ProviderDetailScreen()
      "AuthorizedConsentersListViewController" -> AuthorizedConsenterListScreen()
      "AuthorizedConsenterNewViewController" -> ConsenterFormScreen()
      "AuthorizedConsenterEditViewController" -> PhoneEntryScreen()
      "ChatViewController" -> TtsChatScreen()
      "QuickBloxViewController" -> QuickbloxChatScreen()
      "MessageRoomViewController" -> MessageRoomScreen()
      "WaitingRoomViewController" -> WaitingRoomController()
      "VideoRoomViewController" -> VideoVisitScreen2()
      "AllSetViewController" -> DelayedRefreshScreen()
      "LoginViewController" -> LoginScreen()
      "HaveCodeViewController" -> ActivationScreen()
      "ActivationAccountViewController" -> SignUpScreen()
      "AccountProfileEditViewController" -> PhoneFaxFormFragment()
      "AccountBillingEditViewController" -> AccountBillingEditScreen()
      "AccountSecurityEditViewController" -> PasswordChangeScreen()
      "AccountEmergencyContactEditViewController" -> SimpleVisitScreen()
      "AccountContactPreferencesViewController" -> NotificationSettingsScreen()
      "EmployerSearchViewController" -> EmployerSearchScreen()
      "MenuViewController" -> MenuScreen()
      "AccountInvoicesListViewController" -> InvoiceListScreen()
      "CreditCardController" -> CreditCardScreen()
      "MessageCenterDetailViewController" -> ConsultMessageScreen()
      "MessageCenterReplyViewController" -> MessageCenterRootScreen()
      "MessageCenterListViewController" -> MessageCenterScreen()
      "CysaRexViewController" -> CysaRexChatScreen()
      "PinTouchIDSettingsViewController" -> TouchIdViewController()
      "FilterViewController" -> FilterScreen()
      "HelpCenterSettingsViewController" -> ReportProblemScreen()
      "CustomerServiceCategoryViewController" -> CustomerServiceCategoryScreen()
      "SettingsLandingViewController" -> DemoModeScreen()
      "SwitchServerViewController" -> ServerSelectScreen()
      "ConsultationContactInfo" -> EmailNotificationScreen()
      "NewProviderListViewController" -> ProviderSearchScreen()
      "ConsultSearchViewController" -> LocationSearchController()
      "ConsultationListViewController" -> ConsultationListScreen()
      "UpcomingConsultViewController" -> VideoVisitScreen()
      "CaseDetailsViewController" -> ScrollMarkerScreen()
      "ConsultationImagesPcp" -> VisitRequestScreen()
      "ConsultationDetailViewController" -> ConsultationDetailScreen()
      "LocationNotificationsViewController" -> LocationAlertsFragment()
      "ConsultationScheduleViewController" -> ScheduleDateScreen()
      "ConsultationConfirmationViewController" -> PaymentScreen()
      "ConsultationSuccessViewController" -> OnDemandConsultActionFragment()
      "ConsultationDermIntakeViewController" -> ConsultationDermIntakeScreen()
      "ConsultationBhScheduleViewController" -> AppointmentScreen()
      "BhIntakeViewController" -> LastCompletedDateScreen()
      "CareTeamMembersListController" -> CareTeamMembersListController()
      "CareTeamProfileDetailController" -> PushAlertScreen()
      "PharmacyListViewController" -> PharmacyListController()
      "PharmacyDetailViewController" -> PharmacyDetailScreen()
      "PharmacySearchViewController" -> PharmacySearchScreen()
      "PharmacySearchV2ViewController" -> PharmacySearchV2Screen()
      "PharmacyMapViewController" -> PharmacyMapFragment()
      "MapViewController" -> PharmacyMapScreen()
      "NewPharmacyViewController" -> PhoneFormatScreen()
      "SectionedListViewController" -> PharmacySectionsFragment()
      "ManualPharmacyViewController" -> PharmacyFormScreen()
      "PharmacyMapTemplatedViewController" -> PharmacyMapField()
      "PharmacyMapDetailViewController" -> PharmacySelectionScreen()
      "PermissionsViewController" -> LocationServicesController()
      "PhotoModalViewController" -> PhotoUploadViewController()
      "ImagesListViewController" -> ImagesListScreen()
      "FilesListViewController" -> ScreenFilesController()
      "ImageUploadInfoViewController" -> ImageUploadScreen()
      "MedicalHistoryViewController" -> MedicationAllergyScreen()
      "AddTreatmentViewController" -> ModalFormScreen()
      "SearchTreatmentViewController" -> TreatmentEditScreen()
      "AddAllergyViewController" -> AllergyFormScreen()
      "SearchAllergyViewController" -> SearchAllergyScreen()
      "AddMedicationViewController" -> MedicationFormScreen()
      "SearchMedicationViewController" -> ModalScreen()
      "ListViewController" -> ListScreen()
      "ProviderListViewController" -> ProviderListViewController()
      "TemplatedListViewController" -> ScreenFieldBase()
      "KinsaViewController" -> KinsaDataScreen()
      "DetailViewController" -> DetailScreen()
      // These two keys come from the TAG constants of the classes they create, not from string
      // literals, so the matching name is whatever those constants hold. If either TAG equals one
      // of the literals above, the earlier literal branch wins.
      BlockingViewController.TAG -> BlockingViewController()
      BiometricsController.TAG -> BiometricsController()
      "PaymentScreenViewController" -> ActionScreen()
      else -> BaseScreen()
    }
  }
}
