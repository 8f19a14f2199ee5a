package online.solnevel.client.ui

// The restart lambdas that re-invoke HealthScreen, ControlTaskRow, ConclusionCard, DrugCard,
// PanelCard, DynamicsDialog, ProvidersCard and RecordsCard on recomposition are generated
// by the Compose compiler from their @Composable declarations.
